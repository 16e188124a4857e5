/*
 * Reports whether an editor engine can be used, with an optional reason.
 */
package com.ixlatia.txgj.editor

data class EditorAvailability(
    val available: Boolean,
    val reason: String? = null,
)

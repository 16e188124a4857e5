/*
 * Reports whether hit testing ran and which layer, if any, was hit.
 */
package com.ixlatia.txgj.editor

data class EditorHitTestResult(
    val available: Boolean,
    val layerId: String? = null,
)

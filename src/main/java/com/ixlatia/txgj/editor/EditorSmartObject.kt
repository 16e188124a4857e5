/*
 * Holds a smart object's source size, its replaceable and transformable flags and its lock reason.
 */
package com.ixlatia.txgj.editor

data class EditorSmartObject(
    private val sourceId: String,
    private val embedded: Boolean,
    val replaceable: Boolean,
    val lockReason: String?,
    val transformable: Boolean,
    val sourceWidth: Int,
    val sourceHeight: Int,
)

package com.ixlatia.txgj.editor

/** 图层元数据。 */
data class EditorLayer(
    val id: String,
    val name: String,
    val type: String,
    val visible: Boolean,
    val opacity: Float,
    val x: Float,
    val y: Float,
    val width: Int,
    val height: Int,
    val parentId: String?,
    val mask: Boolean,
    val clipping: Boolean,
    val text: EditorTextSpec?,
    val blendMode: String,
    val maskEnabled: Boolean,
    val locked: Boolean,
    val smartObject: EditorSmartObject?,
)

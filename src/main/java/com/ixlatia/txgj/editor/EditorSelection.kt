package com.ixlatia.txgj.editor

/** 选区外接矩形与轮廓；outlineApproximate 表示轮廓经过简化。 */
data class EditorSelection(
    val x: Int,
    val y: Int,
    val width: Int,
    val height: Int,
    val type: String = "rect",
    val outlineLoops: List<List<EditorPoint>> = emptyList(),
    val outlineApproximate: Boolean = false,
)

data class EditorPoint(val x: Float, val y: Float)

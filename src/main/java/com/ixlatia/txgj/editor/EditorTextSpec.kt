package com.ixlatia.txgj.editor

/**
 * 文字图层内容：正文、字体、字号、颜色与基线起点；layerId 为空时新建文字图层。
 */
data class EditorTextSpec(
    val text: String,
    val fontFamily: String = "sans-serif",
    val fontSize: Float = 32f,
    val color: String = "#000000",
    val x: Float = 0f,
    val y: Float = 0f,
    val layerId: String? = null,
    val name: String = "文字",
) {
    constructor(content: String, fontSize: Float, colorHex: String, x: Float, y: Float, layerName: String) :
        this(text = content, fontSize = fontSize, color = colorHex, x = x, y = y, name = layerName)
}

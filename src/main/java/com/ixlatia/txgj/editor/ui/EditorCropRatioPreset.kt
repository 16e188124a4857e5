/*
 * Lists crop aspect presets, each pairing a display title with width and height ratio parts.
 */
package com.ixlatia.txgj.editor.ui

enum class EditorCropRatioPreset(
    val title: String,
    val width: Float,
    val height: Float
) {
    Original("原始比例", 0f, 0f),
    Square("1 : 1", 1f, 1f),
    Landscape("4 : 3", 4f, 3f),
    Wide("16 : 9", 16f, 9f),
    Custom("自定义", 1f, 1f)
}

package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.graphics.Color

/**
 * Built-in transparency-grid palettes.
 */
enum class EditorGridColors(val label: String) {
    Light("浅灰"),
    Medium("中灰"),
    Dark("深灰"),
    ;

    /**
     * In every palette the checker squares are a slightly darker shade than the background,
     * keeping the grid low in contrast.
     */
    internal fun colors(): EditorTransparencyColors = when (this) {
        Light -> EditorTransparencyColors(
            background = Color.White,
            checker = Color(0xFFF0F0F0),
        )
        Medium -> EditorTransparencyColors(
            background = Color(0xFFD4D4D4),
            checker = Color(0xFFC1C1C1),
        )
        Dark -> EditorTransparencyColors(
            background = Color(0xFF535353),
            checker = Color(0xFF444444),
        )
    }
}

/*
 * Defines three checkerboard palettes, each with a display label and a pair of light and dark
 * square colors returned by colors().
 */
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
     * Each call builds a new pair; for example, Medium gives gray channels of 0xD4 for light
     * squares and 0xC1 for dark squares.
     */
    internal fun colors(): EditorTransparencyColors = when (this) {
        Light -> EditorTransparencyColors(
            light = Color.White,
            dark = Color(0xFFF0F0F0),
        )
        Medium -> EditorTransparencyColors(
            light = Color(0xFFD4D4D4),
            dark = Color(0xFFC1C1C1),
        )
        Dark -> EditorTransparencyColors(
            light = Color(0xFF535353),
            dark = Color(0xFF444444),
        )
    }
}

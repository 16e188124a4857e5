/*
 * Enumerates workspace background choices, each carrying a display label, and resolves each one to
 * a Compose color through color(isDark).
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.graphics.Color

enum class EditorWorkspaceBackground(
    val label: String,
) {
    Theme("随主题"),
    LightGray("浅灰"),
    MediumGray("中灰"),
    DarkGray("深灰"),
    White("白色"),
    Black("黑色");

    internal fun color(isDark: Boolean): Color {
        return when (this) {
            // Only Theme reads isDark; every other entry returns one fixed color whatever the flag
            // says.
            Theme -> if (isDark) Color(0xFF1B1B1B) else Color(0xFFF5F5F5)
            LightGray -> Color(0xFFDADADA)
            MediumGray -> Color(0xFF808080)
            DarkGray -> Color(0xFF303030)
            White -> Color.White
            Black -> Color.Black
        }
    }
}

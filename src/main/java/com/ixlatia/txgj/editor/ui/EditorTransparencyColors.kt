/*
 * Pairs a light and a dark Compose color as one immutable value with structural equality.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.graphics.Color

data class EditorTransparencyColors(
    val light: Color,
    val dark: Color,
)

/*
 * Holds the container, content, secondary content and border colors of one interactive surface.
 */
package com.ixlatia.txgj.pc.ui.theme

import androidx.compose.ui.graphics.Color

data class TxgjPcInteractiveSurfaceColors(
    val container: Color,
    val content: Color,
    val secondaryContent: Color,
    val border: Color
)

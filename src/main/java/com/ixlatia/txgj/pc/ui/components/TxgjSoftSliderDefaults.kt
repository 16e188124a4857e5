/*
 * Holds fixed sizes and a 0 to 1 fallback range for a soft slider, visible only inside this
 * module.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

internal object TxgjSoftSliderDefaults {
    val FallbackRange = 0f..1f
    val StackedGap: Dp = 2.dp
    val InlineGap: Dp = 4.dp
    val InlineHeight: Dp = 32.dp
    val InlineLabelWidth: Dp = 30.dp
    val InlineValueWidth: Dp = 52.dp
    val TrackHeight: Dp = 32.dp
    val ThumbWidth: Dp = 4.dp
    val ThumbHeight: Dp = 24.dp
}

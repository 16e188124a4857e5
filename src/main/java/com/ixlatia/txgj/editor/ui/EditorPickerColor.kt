/*
 * Holds a picker color as hue, saturation, brightness and alpha. The Compose Color is rebuilt on
 * every read, and external RGB colors are folded back in through AWT's HSB conversion.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt

/** HSV+alpha 四元组；颜色本身由 [color] 派生输出。 */
internal data class EditorPickerColor(
    val hue: Float,
    val saturation: Float,
    val brightness: Float,
    private val alpha: Float,
) {
    val color: Color
        get() = Color.hsv(hue, saturation, brightness, alpha)

    /**
     * 从外部 RGB 反推 HSV：饱和度为 0 时保留原色相，亮度为 0 时保留原饱和度，
     * 避免在灰阶或黑色处丢失原有的 H/S。
     */
    fun withColor(next: Color): EditorPickerColor {
        // Channels are scaled to 0–255 and rounded; for example, red 0.5 becomes 128. The
        // resulting array holds hue, saturation and brightness, each from 0 to 1.
        val outResult = java.awt.Color.RGBtoHSB(
            (next.red * 255).roundToInt(),
            (next.green * 255).roundToInt(),
            (next.blue * 255).roundToInt(),
            null,
        )
        // Alpha skips the conversion and is taken directly from next.
        return copy(
            hue = if (outResult[1] > 0f) outResult[0] * 360f else hue,
            saturation = if (outResult[2] > 0f) outResult[1] else saturation,
            brightness = outResult[2],
            alpha = next.alpha,
        )
    }
}

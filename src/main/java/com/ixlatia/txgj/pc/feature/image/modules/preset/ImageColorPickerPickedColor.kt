/*
 * Holds a sampled pixel's channel values and its image coordinate, and renders them as the HEX,
 * RGB, HSL, HSV, CMYK and coordinate strings that the session stores. HSL and HSV share
 * normalizedChannels, which scales the channels by 255 and computes hue through colorHueDegrees.
 * CMYK scales the channels itself. For example, rgb(255, 128, 0) yields hsl(30, 100%, 50%),
 * hsv(30, 100%, 100%) and cmyk(0%, 50%, 100%, 0%).
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlin.math.abs
import kotlin.math.roundToInt

internal data class ImageColorPickerPickedColor(
    private val red: Int,
    private val green: Int,
    private val blue: Int,
    private val alpha: Int,
    val x: Int,
    val y: Int,
) {
    /** 输出会复制到剪贴板，使用带 `#` 前缀的六位十六进制。 */
    fun hexText(): String {
        return buildString {
            append('#')
            append(red.presetHexByte())
            append(green.presetHexByte())
            append(blue.presetHexByte())
        }
    }

    fun rgbText(): String {
        return "rgb($red, $green, $blue)"
    }

    fun coordinateText(): String {
        return "x=$x, y=$y"
    }

    /** HSL 基于亮度和色度计算，饱和度在灰阶颜色上稳定归零。 */
    fun hslText(): String {
        val normalized = normalizedChannels()
        val lightness = (normalized.max + normalized.min) / 2f
        // When delta is nonzero, lightness lies strictly between 0 and 1, so the denominator below
        // is positive; the zero-delta branch covers grays, including pure black and white.
        val saturation = if (normalized.delta == 0f) {
            0f
        } else {
            // For rgb(255, 128, 0), max is 1 and min is 0, so lightness is 0.5 and saturation is 1
            // / (1 − 0) = 100%.
            normalized.delta / (1f - abs(2f * lightness - 1f))
        }
        return "hsl(${normalized.hue.roundToInt()}, ${saturation.roundedPercent()}%, ${lightness.roundedPercent()}%)"
    }

    /** HSV 的明度取最大通道值。 */
    fun hsvText(): String {
        val normalized = normalizedChannels()
        // Black has max 0; the guard reports 0% saturation instead of dividing by zero.
        val saturation = if (normalized.max == 0f) 0f else normalized.delta / normalized.max
        return "hsv(${normalized.hue.roundToInt()}, ${saturation.roundedPercent()}%, ${normalized.max.roundedPercent()}%)"
    }

    fun cmykText(): String {
        // These locals shadow the integer properties with 0–1 fractions for the rest of the
        // method.
        val red = red / 255f
        val green = green / 255f
        val blue = blue / 255f
        val key = 1f - maxOf(red, green, blue)
        // Pure black gives key 1, which would make the 1 − key divisor zero, so it returns a fixed
        // all-key result instead.
        if (key >= 1f) return "cmyk(0%, 0%, 0%, 100%)"
        return "cmyk(" +
            "${((1f - red - key) / (1f - key)).roundedPercent()}%, " +
            "${((1f - green - key) / (1f - key)).roundedPercent()}%, " +
            "${((1f - blue - key) / (1f - key)).roundedPercent()}%, " +
            "${key.roundedPercent()}%" +
            ")"
    }

    /**
     * Computes the scaled channels, their max, min and spread, and the hue once, for the HSL and
     * HSV formatters to read.
     */
    private fun normalizedChannels(): NormalizedRgbChannels {
        val red = red / 255f
        val green = green / 255f
        val blue = blue / 255f
        val maxValue = maxOf(red, green, blue)
        val minValue = minOf(red, green, blue)
        val delta = maxValue - minValue
        return NormalizedRgbChannels(
            max = maxValue,
            min = minValue,
            delta = delta,
            hue = colorHueDegrees(red, green, blue, maxValue, delta),
        )
    }
}

@file:JvmName("ImagePhysicalUnitConversionsKt")

package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Converts a physical size in centimeters to pixels at the given DPI, rounding to at least one pixel.
 */
fun centimetersToPixels(centimeters: Double, dpi: Int): Int {
    require(dpi > 0) { "DPI must be positive" }
    // There are 2.54 cm per inch, so 2.54 cm at 300 DPI gives 300 px. Zero or negative sizes
    // become 1 px.
    return (centimeters / 2.54 * dpi).roundToInt().coerceAtLeast(1)
}

fun pixelsToCentimeters(pixels: Int, dpi: Int): Double {
    require(dpi > 0) { "DPI must be positive" }
    return pixels.toDouble() / dpi.toDouble() * 2.54
}

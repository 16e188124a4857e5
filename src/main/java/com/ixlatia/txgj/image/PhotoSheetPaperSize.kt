/*
 * Holds a paper size in millimetres and converts it to pixel dimensions at a given dpi.
 */
package com.ixlatia.txgj.image

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

internal data class PhotoSheetPaperSize(
    val id: String,
    val widthMm: Double,
    val heightMm: Double,
) {
    fun pixelSize(dpi: Int): Pair<Int, Int> {
        // Millimetres become inches (25.4 per inch), then dots, rounded; 127 mm at 300 dpi gives 5
        // × 300 = 1500 px, and each side is kept at least 1.
        val width = (widthMm / 25.4 * dpi).roundToInt()
        val height = (heightMm / 25.4 * dpi).roundToInt()
        return width.coerceAtLeast(1) to height.coerceAtLeast(1)
    }
}

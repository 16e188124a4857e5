/*
 * Formats a byte count as a number with a unit, dividing by 1000 on macOS and by 1024 elsewhere.
 */
package com.ixlatia.txgj.pc.ui.components

import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

fun Long.formatReadableFileSize(): String {
    val isMacOs = DesktopPlatform.current == DesktopPlatform.MacOs
    val divisor = if (isMacOs) 1000.0 else 1024.0
    // Negative counts are shown as 0 B.
    var value = coerceAtLeast(0L).toDouble()
    var unitIndex = 0

    while (value >= divisor && unitIndex < ReadableFileSizeUnits.lastIndex) {
        value /= divisor
        unitIndex++
    }

    // Rounding can reach the divisor. For example, on macOS 999,999 gives 999.999 KB, which rounds
    // to 1000 at scale 0, so the loop moves on to 1 MB.
    while (true) {
        // On macOS, B and KB get 0 decimals, MB gets 1, and GB and TB get 2. Elsewhere the scale
        // is always 1.
        val scale = if (isMacOs) (unitIndex - 1).coerceIn(0, 2) else 1
        val rounded = BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP)
        if (rounded.toDouble() < divisor || unitIndex == ReadableFileSizeUnits.lastIndex) {
            val text = rounded.stripTrailingZeros().toPlainString()
            return "$text ${ReadableFileSizeUnits[unitIndex]}"
        }
        value /= divisor
        unitIndex++
    }
}

private val ReadableFileSizeUnits = listOf("B", "KB", "MB", "GB", "TB")

/*
 * Cleans typed text for a numeric field, clamps finished numbers to optional bounds, and formats
 * them back to text. sanitizeWorkbenchNumber filters characters and returns partial entries such
 * as "-" or "1." untouched so typing can continue. Otherwise it calls coerceWorkbenchNumber, and
 * only when clamping changed the value does it call formatWorkbenchNumber.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import java.math.BigDecimal
import java.util.Locale
import kotlin.math.roundToInt

fun String.sanitizeWorkbenchNumber(
    inputMode: ImageWorkbenchNumberInputMode,
    minValue: Double?,
    maxValue: Double?,
    clampMin: Boolean,
    wheelStep: Double,
): String {
    val allowDecimal = inputMode == ImageWorkbenchNumberInputMode.Decimal
    val allowNegative = minValue != null && minValue < 0.0
    var hasDot = false
    val filtered = buildString {
        this@sanitizeWorkbenchNumber.forEach { char ->
            when {
                char.isDigit() -> append(char)
                allowDecimal && char == '.' && !hasDot -> {
                    append(char)
                    hasDot = true
                }

                // A minus is kept only as the first kept character, so "5-3" becomes "53".
                allowNegative && char == '-' && isEmpty() -> append(char)
            }
        }
    }
    if (filtered.isEmpty()) return ""
    val normalized = when {
        filtered == "-" -> filtered
        filtered == "." -> "0."
        filtered == "-." -> "-0."
        // A leading dot gains a zero, so ".5" becomes "0.5" before parsing.
        filtered.startsWith(".") -> "0$filtered"
        filtered.startsWith("-.") -> filtered.replaceFirst("-.", "-0.")
        else -> filtered
    }
    if (normalized == "-" || normalized.endsWith(".")) return normalized
    val numeric = normalized.toDoubleOrNull() ?: return ""
    if (!numeric.isFinite()) return ""
    // When clampMin is false, the lower bound is skipped: with min 10, typing "3" stays "3" so
    // "35" can still be reached.
    val clamped = numeric.coerceWorkbenchNumber(if (clampMin) minValue else null, maxValue)
    return if (clamped != numeric) {
        clamped.formatWorkbenchNumber(inputMode, wheelStep)
    } else {
        normalized
    }
}

fun Double.coerceWorkbenchNumber(minValue: Double?, maxValue: Double?): Double {
    val safeMin = minValue?.takeIf { it.isFinite() }
    val safeMax = maxValue?.takeIf { it.isFinite() }
    // A non-finite receiver falls back to min, then max, then 0.0.
    var result = takeIf { it.isFinite() } ?: safeMin ?: safeMax ?: 0.0
    if (safeMin != null) result = result.coerceAtLeast(safeMin)
    if (safeMax != null) result = result.coerceAtMost(safeMax)
    return result
}

fun Double.formatWorkbenchNumber(
    inputMode: ImageWorkbenchNumberInputMode,
    wheelStep: Double,
): String {
    val safeValue = takeIf { it.isFinite() } ?: 0.0
    if (inputMode == ImageWorkbenchNumberInputMode.Integer) {
        return safeValue.roundToInt().toString()
    }
    val safeStep = wheelStep.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
    // Step 0.25 has scale 2, so 1.5 prints "1.50" and is trimmed to "1.5"; the scale is capped at
    // four.
    val decimals = BigDecimal.valueOf(safeStep).stripTrailingZeros().scale().coerceIn(0, 4)
    val formatted = String.format(Locale.US, "%.${decimals}f", safeValue)
    // Only trim trailing zeros when there is a fractional part to trim.
    return if (decimals > 0) formatted.trimEnd('0').trimEnd('.') else formatted
}

/*
 * Extension helpers read typed values from a string-to-string parameter map. Each returns a
 * caller-supplied default when the key is absent or its value does not parse. The numeric readers
 * trim the value before parsing. The double readers turn NaN and infinities into the default
 * before any clamp or positivity check, so a bad value never becomes a clamped extreme.
 */
package com.ixlatia.txgj.image

fun Map<String, String>.intValue(
    key: String,
    default: Int,
): Int = get(key)?.trim()?.toIntOrNull() ?: default

/**
 * Unlike the overload below, this one does not trim, so " true" with a leading space reads as
 * false.
 */
fun Map<String, String>.booleanValue(key: String): Boolean = get(key)?.equals("true", ignoreCase = true) ?: false

fun Map<String, String>.booleanValue(
    key: String,
    default: Boolean,
): Boolean = get(key)?.trim()?.takeIf { it.isNotEmpty() }?.equals("true", ignoreCase = true) ?: default

fun Map<String, String>.positiveIntValue(
    key: String,
    default: Int,
): Int = get(key).positiveIntOrNull() ?: default

fun String?.positiveIntOrNull(): Int? = this?.trim()?.toIntOrNull()?.takeIf { it > 0 }

fun Map<String, String>.doubleValue(
    key: String,
    default: Double,
): Double = get(key).finiteDoubleValue(default)

private fun String?.finiteDoubleValue(default: Double): Double =
    this?.trim()?.toDoubleOrNull()
        ?.takeIf { it.isFinite() }
        ?: default

/**
 * A finite negative value clamps to 0.0 instead of the default, e.g. "-2" gives 0.0.
 */
fun String?.nonNegativeDoubleValue(default: Double): Double = finiteDoubleValue(default).coerceAtLeast(0.0)

/**
 * A finite value of zero or below gives the default instead of zero, e.g. "-3" with default 2.0
 * gives 2.0.
 */
fun String?.positiveDoubleValue(default: Double): Double = finiteDoubleValue(default).takeIf { it > 0.0 } ?: default

fun Map<String, String>.qualityValue(defaultValue: Double = 0.95): Double =
    doubleValue("quality", defaultValue).coerceIn(ImageParameters.qualityRange)

fun Map<String, String>.sizeRatioValue(): Double = doubleValue("sizeRatio", 1.0).coerceIn(ImageParameters.sizeRatioRange)

fun Map<String, String>.cropAspectRatioValue(): Double {
    val ratioWidth = doubleValue("ratioWidth", 1.0)
    val ratioHeight = doubleValue("ratioHeight", 1.0)
    // If either side is zero or negative, the ratio falls back to square; ratioWidth 16 with
    // ratioHeight 9 gives about 1.78.
    if (ratioWidth <= 0.0 || ratioHeight <= 0.0) return 1.0
    val ratio = ratioWidth / ratioHeight
    return ratio.takeIf { it.isFinite() && it > 0.0 } ?: 1.0
}

fun Map<String, String>.outputFormat(default: String): String = outputFormatOrNull() ?: default

/**
 * "format" takes precedence over "extension" when both keys are present.
 */
fun Map<String, String>.outputFormatOrNull(): String? = this["format"] ?: this["extension"]

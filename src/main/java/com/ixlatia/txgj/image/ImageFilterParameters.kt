/*
 * Defines which filter ids are accepted, the fixed adjustment values for each preset, and how
 * slider fractions turn into custom adjustments.
 */
package com.ixlatia.txgj.image

object ImageFilterParameters {
    val intensityFractionRange: ClosedFloatingPointRange<Double> = 0.0..1.0
    val adjustmentFractionRange: ClosedFloatingPointRange<Double> = -1.0..1.0

    /**
     * original and custom are accepted here but have no preset entry, so presetAdjustment returns
     * null for them.
     */
    private val supportedFilterIds = setOf(
        "original",
        "natural",
        "clear",
        "cream",
        "japanese",
        "sweet",
        "hong_kong",
        "black_gold",
        "cold_white",
        "vintage_film",
        "custom",
    )

    private val presetAdjustments = mapOf(
        "natural" to ImageFilterAdjustment(brightness = 0.02, contrast = 0.04, saturation = 0.08),
        "clear" to ImageFilterAdjustment(brightness = 0.05, contrast = 0.06, saturation = 0.10, warmth = -0.08),
        "cream" to ImageFilterAdjustment(brightness = 0.07, contrast = -0.04, saturation = 0.05, warmth = 0.16),
        "japanese" to ImageFilterAdjustment(brightness = 0.08, contrast = -0.02, saturation = -0.03, warmth = -0.05),
        "sweet" to ImageFilterAdjustment(brightness = 0.06, contrast = 0.03, saturation = 0.12, warmth = 0.08),
        "hong_kong" to ImageFilterAdjustment(brightness = 0.01, contrast = 0.16, saturation = 0.14, warmth = 0.18),
        "black_gold" to ImageFilterAdjustment(brightness = -0.05, contrast = 0.22, saturation = -0.08, warmth = 0.24),
        "cold_white" to ImageFilterAdjustment(brightness = 0.09, contrast = 0.04, saturation = -0.10, warmth = -0.22),
    )

    /**
     * Matching ignores case, and null or unknown ids fall back to original. For example, "Cream"
     * becomes cream, while "sepia" becomes original.
     */
    fun normalizeFilterId(filterId: String?): String =
        filterId
            ?.lowercase()
            ?.takeIf { it in supportedFilterIds }
            ?: "original"

    fun presetAdjustment(filterId: String): ImageFilterAdjustment? =
        presetAdjustments[filterId]

    /**
     * Each fraction is clamped to -1..1 and then scaled per channel. For example, a brightness of
     * 2.0 becomes 1.0 * 0.35 = 0.35, and a contrast of -0.5 becomes -0.25.
     */
    fun customAdjustment(
        brightnessFraction: Double,
        contrastFraction: Double,
        saturationFraction: Double,
        warmthFraction: Double,
    ): ImageFilterAdjustment =
        ImageFilterAdjustment(
            brightness = brightnessFraction.normalizedAdjustmentFraction() * 0.35,
            contrast = contrastFraction.normalizedAdjustmentFraction() * 0.5,
            saturation = saturationFraction.normalizedAdjustmentFraction() * 0.6,
            warmth = warmthFraction.normalizedAdjustmentFraction() * 0.35,
        )

    /**
     * NaN and infinite inputs become 0.0 instead of being clamped.
     */
    private fun Double.normalizedAdjustmentFraction(): Double =
        if (isFinite()) coerceIn(adjustmentFractionRange) else 0.0
}

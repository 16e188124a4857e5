/*
 * Holds the filter id with its intensity and four adjustment percentages, converting each once
 * into a Double fraction within the ranges ImageFilterParameters defines.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImageFilterParameters

/**
 * Adjustment percentages are private, so callers read only their fractions.
 */
internal data class ImageFilterSettings(
    val filterId: String,
    val intensityPercent: Float,
    private val brightnessPercent: Float,
    private val contrastPercent: Float,
    private val saturationPercent: Float,
    private val warmthPercent: Float,
) {
    /**
     * The fractions are computed at construction, so copy() recomputes them from any changed
     * percentages.
     */
    val intensityFraction: Double = intensityPercent.toFraction(ImageFilterParameters.intensityFractionRange)
    val brightnessFraction: Double = brightnessPercent.toFraction(ImageFilterParameters.adjustmentFractionRange)
    val contrastFraction: Double = contrastPercent.toFraction(ImageFilterParameters.adjustmentFractionRange)
    val saturationFraction: Double = saturationPercent.toFraction(ImageFilterParameters.adjustmentFractionRange)
    val warmthFraction: Double = warmthPercent.toFraction(ImageFilterParameters.adjustmentFractionRange)
}

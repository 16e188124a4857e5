/*
 * Declares fixed closed ranges for opacity, text size, image scale, rotation degrees, centre ratio
 * and tile spacing. It only holds these bounds and applies no clamping itself.
 */
package com.ixlatia.txgj.image

object WatermarkParameters {
    val opacityFractionRange: ClosedFloatingPointRange<Double> = 0.05..1.0
    val textSizeFractionRange: ClosedFloatingPointRange<Double> = 0.03..0.24
    val imageScaleFractionRange: ClosedFloatingPointRange<Double> = 0.06..0.60
    val rotationDegreesRange: ClosedFloatingPointRange<Double> = -60.0..60.0
    val centerRatioRange: ClosedFloatingPointRange<Double> = 0.0..1.0
    val tileSpacingFractionRange: ClosedFloatingPointRange<Double> = 0.06..0.40
}

package com.ixlatia.txgj.image

/**
 * The size and opacity bounds are fractions, so 0.05 means 5%. Rotation is in degrees, and all
 * bounds are inclusive.
 */
object WatermarkParameters {
    val OpacityFractionRange: ClosedFloatingPointRange<Double> = 0.05..1.0
    val TextSizeFractionRange: ClosedFloatingPointRange<Double> = 0.03..0.24
    val ImageScaleFractionRange: ClosedFloatingPointRange<Double> = 0.06..0.60
    val RotationDegreesRange: ClosedFloatingPointRange<Double> = -60.0..60.0
    val CenterRatioRange: ClosedFloatingPointRange<Double> = 0.0..1.0
    val TileSpacingFractionRange: ClosedFloatingPointRange<Double> = 0.06..0.40
}

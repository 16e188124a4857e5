/*
 * Bundles the options of one watermark: text or image source, color, opacity, size fractions,
 * rotation, center point and tiling.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import java.io.File

/**
 * As a data class, equality and copy() cover every field, so changing one option means copying
 * into a new instance.
 */
data class ImageWatermarkSettings(
    val mode: String,
    val text: String,
    val imageFile: File?,
    val color: String,
    val opacity: Float,
    val textSizeFraction: Float,
    val imageSizeFraction: Float,
    val rotationDegrees: Float,
    val centerX: Float,
    val centerY: Float,
    val positionLabel: String,
    val tiled: Boolean,
    val tileSpacingFraction: Float
)

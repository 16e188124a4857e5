/*
 * Holds the resolved quality and size-ratio percentages for one image.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class CompressionSettings(
    val qualityPercent: Float,
    val sizeRatioPercent: Float
)

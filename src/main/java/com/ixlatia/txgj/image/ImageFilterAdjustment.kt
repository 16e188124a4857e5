/*
 * Holds brightness, contrast, saturation and warmth amounts, each defaulting to 0.0.
 */
package com.ixlatia.txgj.image

data class ImageFilterAdjustment(
    val brightness: Double = 0.0,
    val contrast: Double = 0.0,
    val saturation: Double = 0.0,
    val warmth: Double = 0.0,
)

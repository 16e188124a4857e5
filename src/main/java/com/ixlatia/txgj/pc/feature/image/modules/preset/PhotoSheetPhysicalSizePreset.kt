/*
 * Holds a named photo size given as width and height in centimetres.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal data class PhotoSheetPhysicalSizePreset(
    val name: String,
    val widthCm: Double,
    val heightCm: Double
)

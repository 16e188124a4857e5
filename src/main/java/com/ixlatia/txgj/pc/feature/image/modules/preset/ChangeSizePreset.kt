/*
 * Holds a common size preset in both pixels and centimetres.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

data class ChangeSizePreset(
    val id: String,
    val title: String,
    val widthPx: Int,
    val heightPx: Int,
    val widthCm: Double,
    val heightCm: Double,
)

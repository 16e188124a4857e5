/*
 * Describes one selectable output size that can be read from JSON. Its id joins name, pixel size
 * and dpi, for example "A-295-413-300".
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlinx.serialization.Serializable

@Serializable
data class ChangeSizeMoreSizeInfo(
    val name: String,
    val widthPx: Int,
    val heightPx: Int,
    val widthCm: Double,
    val heightCm: Double,
    val dpi: Int = 300,
) {
    val id: String
        get() = "$name-$widthPx-$heightPx-$dpi"

    val description: String
        get() = "${widthCm.cleanDecimal()} x ${heightCm.cleanDecimal()} cm / $dpi dpi"
}

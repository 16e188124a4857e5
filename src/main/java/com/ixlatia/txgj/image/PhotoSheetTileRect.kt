/*
 * Position and size of one tile on a sheet, in millimetres.
 */
package com.ixlatia.txgj.image

data class PhotoSheetTileRect(
    val xMm: Double,
    val yMm: Double,
    val widthMm: Double,
    val heightMm: Double,
)

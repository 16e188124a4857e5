/*
 * One named paper size, with its width and height in millimetres.
 */
package com.ixlatia.txgj.image

data class ImagePrintPaperPreset(
    val id: String,
    val widthMm: Double,
    val heightMm: Double,
)

/*
 * Paper dimensions in millimetres that can be swapped to match a requested orientation.
 */
package com.ixlatia.txgj.image

data class ImagePrintPaperSize(
    val widthMm: Double,
    val heightMm: Double,
) {
    /**
     * Only the exact strings PORTRAIT and LANDSCAPE swap the sides; 297x210 oriented PORTRAIT
     * becomes 210x297, and any other value, including null, keeps the size.
     */
    fun oriented(orientation: String?): ImagePrintPaperSize = when (orientation) {
        "PORTRAIT" -> if (widthMm > heightMm) copy(widthMm = heightMm, heightMm = widthMm) else this
        "LANDSCAPE" -> if (heightMm > widthMm) copy(widthMm = heightMm, heightMm = widthMm) else this
        else -> this
    }
}

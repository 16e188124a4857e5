package com.ixlatia.txgj.image

/**
 * 8-bit colour channels, each 0..255, as parsed from a hex colour.
 */
data class ImageColorChannels(
    val red: Int,
    val green: Int,
    val blue: Int,
    val alpha: Int,
) {
    /** Packed as 0xAARRGGBB, as Compose's Color(Int) takes it. */
    val argb: Int get() = (alpha shl 24) or (red shl 16) or (green shl 8) or blue
}

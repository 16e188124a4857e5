package com.ixlatia.txgj.image

/**
 * One collage tile on the paper, in pixels from the top-left corner.
 */
data class CollageTileRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
) {
    val right: Float get() = x + width
    val bottom: Float get() = y + height
}

package com.ixlatia.txgj.editor

/**
 * RGBA preview of editor content.
 *
 * The [rgba] array is pixel-interleaved RGBA in 8-bit per channel order and must match the
 * declared [width] and [height] exactly.
 */
data class EditorPreview(
    val width: Int,
    val height: Int,
    val rgba: ByteArray,
) {
    init {
        // Both dimensions must be positive, so an empty preview cannot be built.
        require(width > 0 && height > 0)
        // Long arithmetic keeps width*height*4 from overflowing Int before the size check.
        require(width.toLong() * height * 4L == rgba.size.toLong())
    }
}

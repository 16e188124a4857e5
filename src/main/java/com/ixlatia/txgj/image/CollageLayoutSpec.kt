package com.ixlatia.txgj.image

/**
 * Pairs a collage paper size with its list of tile rectangles.
 */
data class CollageLayoutSpec(
    val paper: CollagePaperSpec,
    val rects: List<CollageTileRect>,
)

/*
 * Result of PhotoSheetLayout.calculate: the tile rectangles in row-major order.
 */
package com.ixlatia.txgj.image

public data class PhotoSheetLayoutSpec(
    val tiles: List<PhotoSheetTileRect>,
)

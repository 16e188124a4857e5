/*
 * Holds one collage item's width and height as floats.
 */
package com.ixlatia.txgj.image

data class CollageLayoutItem(
    val width: Float,
    val height: Float,
)

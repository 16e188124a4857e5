/*
 * Holds the collage paper's width and height as floats.
 */
package com.ixlatia.txgj.image

data class CollagePaperSpec(
    val width: Float,
    val height: Float,
)

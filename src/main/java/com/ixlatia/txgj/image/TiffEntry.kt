/*
 * Pairs an integer tag with an integer offset as one value.
 */
package com.ixlatia.txgj.image

internal data class TiffEntry(
    val tag: Int,
    val offset: Int
)

/*
 * Groups a list of entries with the start, end and next offsets.
 */
package com.ixlatia.txgj.image

internal data class TiffIfd(
    val offset: Long,
    val endOffset: Long,
    val nextOffset: Long,
    val entries: List<TiffEntry>
)

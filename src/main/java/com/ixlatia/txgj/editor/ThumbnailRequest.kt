/*
 * Carries layer ids, a size cap and three identity counters for one thumbnail render.
 */
package com.ixlatia.txgj.editor

internal data class ThumbnailRequest(
    val layerIds: List<String>,
    val maxDimension: Int,
    val documentToken: Long,
    val revision: Long,
    val generation: Long,
)

/*
 * Pairs a preview frame index with the playback direction reaching it.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal data class GifPreviewFrame(
    val index: Int,
    val direction: Int
)

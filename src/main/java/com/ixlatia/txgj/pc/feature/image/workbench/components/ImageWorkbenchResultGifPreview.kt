/*
 * Pairs decoded GIF frames with their delays, index for index, plus a loading flag.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.graphics.ImageBitmap

internal data class ImageWorkbenchResultGifPreview(
    val frames: List<ImageBitmap> = emptyList(),
    val delaysMillis: List<Int> = emptyList(),
    val loading: Boolean = false
) {
    init {
        require(frames.size == delaysMillis.size) {
            "GIF 预览帧与延时数量不一致"
        }
    }

    /**
     * Delays under 20 ms become 20, so 0 yields 20L.
     */
    fun frameDelayMillis(index: Int): Long =
        delaysMillis[index].coerceAtLeast(20).toLong()
}

/*
 * Models the three outcomes of loading a preview: still loading, a decoded bitmap with its DPI
 * label text, or a failure message.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.graphics.ImageBitmap

sealed interface ImageWorkbenchPreviewLoadState {
    data object Loading : ImageWorkbenchPreviewLoadState
    data class Ready(
        val bitmap: ImageBitmap,
        val dpiText: String
    ) : ImageWorkbenchPreviewLoadState
    data class Failed(val message: String) : ImageWorkbenchPreviewLoadState
}

/*
 * Holds rendered PDF page bitmaps for the result preview, with loading and failure flags.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.graphics.ImageBitmap

internal data class ImageWorkbenchResultPdfPreview(
    val pages: List<ImageBitmap> = emptyList(),
    val loading: Boolean = false,
    val failed: Boolean = false
)

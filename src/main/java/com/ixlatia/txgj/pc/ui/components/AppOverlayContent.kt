/*
 * Closed set of overlay payloads, where each case carries the data and callbacks one overlay kind
 * needs, so a when over the interface can be exhaustive without an else branch.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

sealed interface AppOverlayContent {
    data class ImagePreview(
        val file: File,
        val bitmapOverride: ImageBitmap? = null
    ) : AppOverlayContent

    data class ImageGallery(
        val files: List<File>,
        val previewFile: File? = null
    ) : AppOverlayContent

    /**
     * The callbacks are constructor properties, so generated equality and hashing compare lambda
     * instances too, and two otherwise identical requests may differ.
     */
    data class ResourceManager(
        val featureName: String,
        val selectionMode: ImageResourceManagerSelectionMode,
        val maxSelectedFiles: Int?,
        val initialDirectory: File?,
        val initialSelectedFiles: List<File>,
        val initialSaveFileName: String,
        val saveFileTypes: List<String>,
        val onDismiss: () -> Unit,
        val onConfirm: (List<File>) -> Unit
    ) : AppOverlayContent

    /**
     * Both scores are nullable, so an instance can be built before either value is known.
     */
    data class InsufficientScore(
        val currentScore: Int?,
        val requiredScore: Int?,
        val onBuyScore: () -> Unit,
        val onBuyMember: () -> Unit,
        val onDismiss: () -> Unit
    ) : AppOverlayContent
}

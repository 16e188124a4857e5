/*
 * Holds the one overlay slot for the app UI, so at most one overlay is shown at a time. Every
 * helper builds an AppOverlayContent and goes through show, which replaces whatever was showing.
 * Before a resource manager opens, show calls every listener registered through
 * observeResourceManagerOpening. Dismissing clears the slot, and dismissCurrentThen clears it
 * before running a follow-up action.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import java.io.File

class AppOverlayState {
    private val resourceManagerOpeningListeners = mutableSetOf<() -> Unit>()

    /**
     * Backed by Compose state, so composables that read it recompose when an overlay is shown or
     * cleared; only this class can assign it.
     */
    var currentOverlay by mutableStateOf<AppOverlayContent?>(null)
        private set

    val hasBlockingOverlay: Boolean
        get() = currentOverlay != null

    fun show(content: AppOverlayContent) {
        if (content is AppOverlayContent.ResourceManager) {
            // Iterating over a copy means a listener that unregisters itself during the loop does
            // not disturb the iteration. Listeners run before the swap, so they still see the
            // previous overlay.
            resourceManagerOpeningListeners.toList().forEach { listener -> listener() }
        }
        currentOverlay = content
    }

    /**
     * Returns a function that removes this listener again. Because the listeners are kept in a
     * set, registering the same lambda twice keeps one entry.
     */
    fun observeResourceManagerOpening(onOpening: () -> Unit): () -> Unit {
        resourceManagerOpeningListeners += onOpening
        return { resourceManagerOpeningListeners -= onOpening }
    }

    fun showImagePreview(file: File) {
        show(AppOverlayContent.ImagePreview(file))
    }

    fun showImagePreview(file: File, bitmapOverride: ImageBitmap?) {
        show(AppOverlayContent.ImagePreview(file, bitmapOverride))
    }

    fun showImageGallery(files: List<File>) {
        // Directories and missing paths are dropped, and entries sharing a canonicalPathKey
        // collapse into one. If two paths reduce to one file, it opens as a single preview rather
        // than a gallery. An empty result leaves the current overlay untouched.
        val imageFiles = files
            .filter(File::isFile)
            .distinctBy { it.canonicalPathKey() }
        when (imageFiles.size) {
            0 -> Unit
            1 -> showImagePreview(imageFiles.first())
            else -> show(AppOverlayContent.ImageGallery(imageFiles))
        }
    }

    fun showResourceManager(
        title: String,
        selectionMode: ImageResourceManagerSelectionMode,
        maxSelectedFiles: Int? = null,
        initialDirectory: File? = null,
        initialSelectedFiles: List<File> = emptyList(),
        initialSaveFileName: String = "txgj-output",
        saveFileTypes: List<String> = emptyList(),
        onDismiss: () -> Unit = {},
        onConfirm: (List<File>) -> Unit,
    ) {
        show(
            AppOverlayContent.ResourceManager(
                featureName = title,
                selectionMode = selectionMode,
                maxSelectedFiles = maxSelectedFiles,
                initialDirectory = initialDirectory,
                initialSelectedFiles = initialSelectedFiles,
                initialSaveFileName = initialSaveFileName,
                saveFileTypes = saveFileTypes,
                onDismiss = onDismiss,
                onConfirm = onConfirm,
            ),
        )
    }

    fun showInsufficientScore(
        currentScore: Int?,
        requiredScore: Int?,
        onBuyScore: () -> Unit = {},
        onBuyMember: () -> Unit = {},
        onDismiss: () -> Unit = {},
    ) {
        show(
            AppOverlayContent.InsufficientScore(
                currentScore = currentScore,
                requiredScore = requiredScore,
                onBuyScore = onBuyScore,
                onBuyMember = onBuyMember,
                onDismiss = onDismiss,
            ),
        )
    }

    fun dismissCurrent() {
        currentOverlay = null
    }

    /**
     * Clearing first means that if the action calls show, its overlay stays up instead of being
     * wiped afterwards.
     */
    fun dismissCurrentThen(action: () -> Unit) {
        dismissCurrent()
        action()
    }

}

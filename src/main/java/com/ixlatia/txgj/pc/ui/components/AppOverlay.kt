/*
 * Renders whichever overlay an AppOverlayState currently holds, picking the composable by the
 * overlay's type. Image preview and gallery content are drawn by lambdas the caller supplies,
 * while the resource picker and the score dialog are built in. Gallery and preview navigation
 * happens by passing modified copies of the current overlay to state.show. Picker and dialog
 * callbacks go through state.dismissCurrentThen rather than straight to the caller's handlers.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import java.awt.Window
import java.io.File

/**
 * Reading this local where no AppOverlayState was provided throws through error(). Being static,
 * changing the provided state recomposes the whole subtree below the provider.
 */
val LocalAppOverlay = staticCompositionLocalOf<AppOverlayState> {
    error("LocalAppOverlay is not provided")
}

/**
 * remember keeps a single AppOverlayState for as long as the calling composable stays in the
 * composition.
 */
@Composable
fun rememberAppOverlayState(): AppOverlayState = remember { AppOverlayState() }

@Composable
fun AppOverlayHost(
    state: AppOverlayState,
    parentWindow: Window,
    modifier: Modifier = Modifier,
    imagePreview: @Composable (
        selectedFile: File,
        bitmapOverride: ImageBitmap?,
        onDismiss: () -> Unit,
        modifier: Modifier,
    ) -> Unit,
    imageGallery: @Composable (
        files: List<File>,
        onPreview: (File) -> Unit,
        onDismiss: () -> Unit,
        modifier: Modifier,
    ) -> Unit,
) {
    // With no current overlay the host draws nothing.
    when (val overlay = state.currentOverlay) {
        null -> Unit
        is AppOverlayContent.ImagePreview -> {
            imagePreview(
                overlay.file,
                overlay.bitmapOverride,
                state::dismissCurrent,
                modifier,
            )
        }

        is AppOverlayContent.ImageGallery -> {
            // A set previewFile shows that file on top of the gallery; closing it returns to the gallery.
            when (val previewFile = overlay.previewFile) {
                // Choosing a file shows a copy of this same gallery overlay with previewFile set,
                // so its files list survives the trip into preview.
                null -> imageGallery(
                    overlay.files,
                    { selectedFile ->
                        state.show(
                            overlay.copy(previewFile = selectedFile)
                        )
                    },
                    state::dismissCurrent,
                    modifier,
                )

                else -> imagePreview(
                    previewFile,
                    null,
                    { state.show(overlay.copy(previewFile = null)) },
                    modifier,
                )
            }
        }

        is AppOverlayContent.ResourceManager -> {
            // Dismissing and confirming both go through dismissCurrentThen, and the chosen files
            // reach overlay.onConfirm only inside that call.
            NativeImageResourcePicker(
                featureName = overlay.featureName,
                selectionMode = overlay.selectionMode,
                maxSelectedFiles = overlay.maxSelectedFiles,
                initialDirectory = overlay.initialDirectory,
                initialSelectedFiles = overlay.initialSelectedFiles,
                initialSaveFileName = overlay.initialSaveFileName,
                saveFileTypes = overlay.saveFileTypes,
                parentWindow = parentWindow,
                onDismiss = {
                    state.dismissCurrentThen(overlay.onDismiss)
                },
                onConfirm = { files ->
                    state.dismissCurrentThen {
                        overlay.onConfirm(files)
                    }
                },
                modifier = modifier,
            )
        }

        is AppOverlayContent.InsufficientScore -> {
            // Each of the three actions is routed through dismissCurrentThen with the overlay's
            // matching callback.
            InsufficientScoreDialog(
                currentScore = overlay.currentScore,
                requiredScore = overlay.requiredScore,
                onBuyScore = { state.dismissCurrentThen(overlay.onBuyScore) },
                onBuyMember = { state.dismissCurrentThen(overlay.onBuyMember) },
                onDismiss = { state.dismissCurrentThen(overlay.onDismiss) },
            )
        }
    }
}

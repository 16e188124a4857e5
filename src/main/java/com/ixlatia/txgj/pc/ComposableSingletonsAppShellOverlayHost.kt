/*
 * Keeps three composable lambdas as single stored instances: a text label for exiting the
 * application, an image preview dialog and an image gallery overlay.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchImagePreviewDialog
import com.ixlatia.txgj.pc.ui.components.AppImageGalleryOverlay
import java.io.File

/**
 * Singleton holder for composable lambda expressions
 */
object ComposableSingletonsAppShellOverlayHost {
    // Start of group based lambda storage

    internal val exitApplicationLabel: @Composable (RowScope.() -> Unit) =
        {
            Text(text = "退出应用")
        }

    /**
     * The argument order differs from the dialog's: the bitmap override comes second here but is
     * passed last, and the caller's modifier is extended to fill the whole size before use.
     */
    internal val imagePreviewOverlay: @Composable ((File, ImageBitmap?, () -> Unit, Modifier) -> Unit) =
        { file, bitmapOverride, onDismiss, overlayModifier ->
            ImageWorkbenchImagePreviewDialog(
                file,
                onDismiss,
                overlayModifier.fillMaxSize(),
                bitmapOverride
            )
        }

    /**
     * Passes the files and both callbacks on unchanged and in the same order; only the modifier is
     * extended to fill the available size.
     */
    internal val imageGalleryOverlay: @Composable ((List<File>, (File) -> Unit, () -> Unit, Modifier) -> Unit) =
        { files, onPreviewFile, onDismiss, overlayModifier ->
            AppImageGalleryOverlay(
                files,
                onPreviewFile,
                onDismiss,
                overlayModifier.fillMaxSize()
            )
        }

    // End of group based lambda storage
}

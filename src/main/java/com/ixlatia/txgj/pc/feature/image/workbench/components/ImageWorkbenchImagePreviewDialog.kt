/*
 * Shows an image file in a full-screen dark dialog, either decoding it from disk off the main
 * thread or drawing a bitmap handed in directly, with zoom, pan, an info panel and a zoom dock. A
 * load state is produced per file content version and override. Once that state is ready and the
 * viewport has been measured with a nonzero size, a PreviewImageViewportState is built. The canvas
 * gestures, the drawing transform and the dock all read and change that one object. The scroll
 * wheel zooms around the pointer, a drag pans when panning is allowed, and a tap outside the image
 * closes the dialog.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.hasExtension
import com.ixlatia.txgj.pc.ui.components.GlassDialogScrimOverlay
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTheme
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image

/**
 * When bitmapOverride is non-null it is shown instead of decoding the file; the file is then still
 * used for its name test, its extension check and the info panel.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ImageWorkbenchImagePreviewDialog(
    file: File,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    bitmapOverride: ImageBitmap? = null,
) {
    val tokens = txgjPcTokens()
    val backgroundColor = MaterialTheme.colorScheme.surface
    // Used as a remember and key input, so a change in the reported content version discards the
    // info toggle, the load state and the viewport state, and the file is loaded again.
    val previewVersion = file.contentVersion
    // Stays zero until the first onSizeChanged callback, so viewportState is null and nothing is
    // drawn on the first frame.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    // The info panel reopens whenever a different file version or override arrives.
    var showInfo by remember(previewVersion, bitmapOverride) { mutableStateOf(true) }
    // A new file version or override starts over from a fresh load state.
    val loadState by key(previewVersion, bitmapOverride) {
        produceState<ImageWorkbenchPreviewLoadState>(
            initialValue = if (bitmapOverride != null) {
                // An override is ready at once with empty DPI text, since there is no file data to
                // read it from.
                ImageWorkbenchPreviewLoadState.Ready(bitmapOverride, "")
            } else {
                ImageWorkbenchPreviewLoadState.Loading
            },
        ) {
            // With an override there is nothing to load, and the initial Ready value stays.
            if (bitmapOverride != null) return@produceState
            // Reading and decoding run on the IO dispatcher; produceState cancels this coroutine
            // when the key changes or the dialog leaves composition.
            value = withContext(Dispatchers.IO) {
                try {
                    // The Skia image is closed once it has been converted to a Compose bitmap.
                    val bitmap = Image.makeFromEncoded(file.readBytes()).use(Image::toComposeImageBitmap)
                    ImageWorkbenchPreviewLoadState.Ready(bitmap, file.readDisplayDpiText())
                } catch (error: Exception) {
                    // Cancellation is rethrown, so a key change is not recorded as a Failed state;
                    // any other exception becomes Failed with its message or the fallback text.
                    error.rethrowIfCancellation()
                    ImageWorkbenchPreviewLoadState.Failed(error.localizedMessage ?: "图片预览加载失败")
                }
            }
        }
    }
    // Null while loading or after a failure, which hides the info panel and the zoom dock.
    val readyState = loadState as? ImageWorkbenchPreviewLoadState.Ready
    // Rebuilt whenever the bitmap or the viewport size changes, so resizing the window discards
    // the current zoom and pan.
    val viewportState = remember(previewVersion, bitmapOverride, readyState?.bitmap, viewportSize) {
        readyState
            ?.takeIf { viewportSize.width > 0 && viewportSize.height > 0 }
            ?.let { PreviewImageViewportState(it.bitmap, viewportSize) }
    }
    TxgjPcTheme(darkTheme = true) {
        GlassDialogScrimOverlay(
            visible = true,
            onDismissRequest = onDismiss,
            scrimAlpha = tokens.state.imagePreviewScrimAlpha,
            contentAlignment = Alignment.Center,
            modifier = modifier,
        ) {
            Box(modifier = Modifier.fillMaxSize()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clipToBounds()
                        .padding(
                            horizontal = tokens.layout.editorCanvasImagePadding,
                            vertical = tokens.layout.editorCommandBarHeight,
                        )
                        .onSizeChanged { viewportSize = it },
                    contentAlignment = Alignment.Center,
                ) {
                    when (val state = loadState) {
                        ImageWorkbenchPreviewLoadState.Loading -> CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurfaceVariant)
                        is ImageWorkbenchPreviewLoadState.Failed -> Text(text = state.message, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
                        is ImageWorkbenchPreviewLoadState.Ready -> if (viewportState != null) {
                            Canvas(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .clipToBounds()
                                    .semantics { contentDescription = if (bitmapOverride != null) "裁剪预览" else file.name }
                                    .onPointerEvent(PointerEventType.Scroll) { event ->
                                        val firstChange = event.changes.firstOrNull()
                                        // A negative scroll delta zooms in by 1.2 and a positive
                                        // one zooms out by 1/1.2 (about 0.833), anchored at the
                                        // pointer position.
                                        val scrollY = firstChange?.scrollDelta?.y ?: 0f
                                        if (firstChange != null && scrollY != 0f) {
                                            viewportState.zoomBy(
                                                if (scrollY < 0f) 1.2f else 1f / 1.2f,
                                                firstChange.position,
                                            )
                                            // Changes are consumed only when a zoom happened, so
                                            // events without vertical scroll pass on to other
                                            // handlers.
                                            event.changes.forEach { it.consume() }
                                        }
                                    }
                                    .pointerInput(viewportState) {
                                        // Keyed on viewportState so the detector restarts with the
                                        // new object after a rebuild; taps that contains() rejects
                                        // dismiss the dialog.
                                        detectTapGestures(
                                            onTap = { offset -> if (!viewportState.contains(offset)) onDismiss() },
                                        )
                                    }
                                    .pointerInput(viewportState) {
                                        detectDragGestures(
                                            onDrag = { change, dragAmount ->
                                                if (viewportState.canPan) {
                                                    change.consume()
                                                    viewportState.panBy(dragAmount)
                                                }
                                            },
                                        )
                                    },
                            ) {
                                // Translation is applied before scaling about the origin, so
                                // bitmap pixel (x, y) lands at imageTopLeft + scale × (x, y); with
                                // scale 2 and topLeft (10, 20), pixel (5, 5) is drawn at (20, 30).
                                withTransform({
                                    translate(viewportState.imageTopLeft.x, viewportState.imageTopLeft.y)
                                    scale(viewportState.scale, viewportState.scale, Offset.Zero)
                                }) {
                                    // For PNG files a surface-colored rectangle of the bitmap's
                                    // size is drawn first, so transparent areas show the surface
                                    // color instead of the scrim.
                                    if (file.hasExtension("png")) {
                                        drawRect(color = backgroundColor, size = Size(state.bitmap.width.toFloat(), state.bitmap.height.toFloat()))
                                    }
                                    drawImage(
                                        image = state.bitmap,
                                        srcSize = IntSize(state.bitmap.width, state.bitmap.height),
                                        dstSize = IntSize(state.bitmap.width, state.bitmap.height),
                                        filterQuality = if (viewportState.scale >= 1f) FilterQuality.None else FilterQuality.High,
                                    )
                                }
                            }
                        }
                    }
                }

                // The info toggle is offered only once a bitmap is ready.
                PreviewTopActions(
                    infoAvailable = readyState != null,
                    showInfo = showInfo,
                    onShowInfoChange = { showInfo = it },
                    onDismiss = onDismiss,
                    modifier = Modifier.align(Alignment.TopEnd).padding(tokens.layout.sectionGap),
                )
                if (readyState != null && showInfo) {
                    // Placed 48.dp below the top actions so it sits under them at the same right
                    // inset.
                    PreviewInfoPanel(
                        file = file,
                        state = readyState,
                        isCroppedPreview = bitmapOverride != null,
                        modifier = Modifier.align(Alignment.TopEnd).padding(top = tokens.layout.sectionGap + 48.dp, end = tokens.layout.sectionGap),
                    )
                }
                // The dock's buttons zoom by the same 1.2 factor as the wheel but pass no pointer
                // position.
                if (viewportState != null) {
                    PreviewZoomDock(
                        scalePercent = viewportState.scale * 100f,
                        canZoomOut = viewportState.canZoomOut,
                        canZoomIn = viewportState.canZoomIn,
                        onFitToWindow = viewportState::fitToWindow,
                        onOriginalSize = viewportState::showOriginalSize,
                        onZoomOut = { viewportState.zoomBy(1f / 1.2f) },
                        onZoomIn = { viewportState.zoomBy(1.2f) },
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = tokens.layout.sectionGap),
                    )
                }
            }
        }
    }
}

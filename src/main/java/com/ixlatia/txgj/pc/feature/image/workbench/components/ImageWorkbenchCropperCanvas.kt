/*
 * Renders the workbench's central canvas. With no file it shows a placeholder or source picker;
 * with a file it shows a loading indicator, an error text, the interactive cropper, or a bitmap of
 * a committed or previewed crop. A first effect, keyed by the file's content version, hands the
 * file to the crop session and, when the session has no crop state yet, decodes the image on the
 * IO dispatcher and asks the session for one, recording failures in loadError. A second effect
 * requests a batch crop preview while the frame is hidden. The crop session is the state both
 * effects and the branch chooser read. A private composable draws a fitted bitmap over a solid or
 * checkerboard backdrop.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.cropper.txgjCropperStyle
import com.ixlatia.txgj.cropper.TxgjCropperPreview
import com.ixlatia.txgj.cropper.core.crop.CropperStyleGuidelines
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropOutsidePreview
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeaturePresentation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchImageLoadState
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePickerLocation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSourcePolicy
import com.ixlatia.txgj.pc.feature.image.workbench.sourcePickerPresentation
import com.ixlatia.txgj.pc.feature.image.workbench.toWorkbenchImageSrc
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.FileContentVersion
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Passed to the cropper as touchRad below, so the image fit inset and any shared pointer mapping
 * depend on this single value.
 */
internal val imageWorkbenchCropperViewportPadding = 20.dp

/**
 * The incoming viewportScale reaches the cropper only while the frame is visible, while
 * onViewportScaleChange and viewportResetKey are forwarded to the cropper unchanged.
 */
@Composable
internal fun ImageWorkbenchCropperCanvas(
    context: ImageWorkbenchContext,
    sourcePolicy: ImageWorkbenchSourcePolicy,
    featurePresentation: ImageWorkbenchFeaturePresentation,
    actions: ImageWorkbenchActions,
    cropSession: ImageWorkbenchCropSession,
    cropOutsidePreview: ImageWorkbenchCropOutsidePreview,
    cropFrameVisible: Boolean,
    cropGridVisible: Boolean,
    viewportScale: Float,
    viewportResetKey: Int,
    onViewportScaleChange: (Float) -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val messageHost = LocalAppMessageHost.current
    val selectedFile = context.selectedFile
    // A busy context disables the frame colour, handles and guidelines even when the frame is
    // visible.
    val cropInteractionEnabled = cropFrameVisible && !context.isBusy
    // Keys the effects and loadError, so replacing the file or changing its content restarts
    // loading and clears a stale error.
    val selectedFileVersion = selectedFile?.let { file -> file.contentVersion }
    val usesExplicitImageReadFailure = featurePresentation.explicitImageReadFailure
    // With explicit read failure on, every failure path shows this fixed text instead of exception
    // or state messages.
    val imageLoadFailedMessage =
        if (usesExplicitImageReadFailure) {
            "图片读取失败，请选择清晰图片后再试"
        } else {
            "图片加载失败"
        }
    val canvasBackground = colors.surfaceContainer
    // Any key change rebuilds the style, including each viewport scale change while the frame is
    // visible.
    val cropperStyle = remember(
        colors,
        canvasBackground,
        cropFrameVisible,
        cropInteractionEnabled,
        cropGridVisible,
        cropOutsidePreview,
        viewportScale,
    ) {
        // The viewport scale is pinned to 1 while the frame is hidden, and the frame handles show
        // only while interaction is enabled.
        txgjCropperStyle(
            backgroundColor = canvasBackground,
            rectColor = if (cropInteractionEnabled) colors.primary else Color.Transparent,
            rectStrokeWidth = tokens.layout.editorActiveCropFrameStrokeWidth,
            overlay = when (cropOutsidePreview) {
                ImageWorkbenchCropOutsidePreview.TransparencyGrid -> Color.Transparent
                is ImageWorkbenchCropOutsidePreview.Solid -> cropOutsidePreview.color
                // Default dims the outside area with the scrim only while the frame shows;
                // otherwise nothing is dimmed.
                ImageWorkbenchCropOutsidePreview.Default -> {
                    if (cropFrameVisible) {
                        colors.scrim.copy(alpha = tokens.state.editorCropOverlayAlpha)
                    } else {
                        Color.Transparent
                    }
                }
            },
            overlayCheckerboard = cropOutsidePreview == ImageWorkbenchCropOutsidePreview.TransparencyGrid,
            checkerboardLightColor = colors.surface,
            checkerboardDarkColor = colors.outlineVariant,
            guidelines = if (cropInteractionEnabled && cropGridVisible) {
                CropperStyleGuidelines()
            } else {
                null
            },
            // The image is fitted inside this inset, the same one the colour picker maps its
            // pointer through.
            touchRad = imageWorkbenchCropperViewportPadding,
            initialViewportScale = if (cropFrameVisible) viewportScale else 1f,
            cropFrameHandlesEnabled = cropInteractionEnabled,
        )
    }
    // Not keyed, so it outlives file switches; it holds the version currently being decoded, and
    // the canvas shows loading while it equals the selected version.
    var loadingFileVersion by remember {
        mutableStateOf<FileContentVersion?>(null)
    }
    // Keyed by version, so a new file or new content starts with no error.
    var loadError by remember(selectedFileVersion) {
        mutableStateOf<String?>(null)
    }

    LaunchedEffect(selectedFileVersion) {
        // Runs before the null check so the session also learns when the selection is cleared.
        cropSession.selectFile(selectedFile)
        if (selectedFile == null) {
            loadingFileVersion = null
            return@LaunchedEffect
        }
        val contentVersion = selectedFileVersion ?: return@LaunchedEffect
        // Decoding happens only when the session holds no crop state, so a state it already has
        // for this file is reused without reading the file again.
        if (cropSession.currentCropState == null) {
            loadingFileVersion = contentVersion
            try {
                val imageSrc = withContext(Dispatchers.IO) {
                    selectedFile.toWorkbenchImageSrc()
                }
                // A null source counts as a failure but carries no exception message, so the fixed
                // message is used.
                if (imageSrc == null) {
                    loadError = imageLoadFailedMessage
                } else {
                    cropSession.cropStateFor(selectedFile, contentVersion, imageSrc)
                }
            } catch (error: Exception) {
                // Cancellation, as when the version changes mid-load, propagates instead of
                // becoming an error message.
                error.rethrowIfCancellation()
                loadError = if (usesExplicitImageReadFailure) {
                    imageLoadFailedMessage
                } else {
                    error.message ?: imageLoadFailedMessage
                }
            } finally {
                // Clears the marker only if it still names this load, so a finishing load cannot
                // clear the marker of a later one.
                if (loadingFileVersion == contentVersion) {
                    loadingFileVersion = null
                }
            }
        }
    }

    val cropState = cropSession.currentCropState
    // Batch preview mode means the session is previewing this file and the crop frame is hidden.
    val batchCropPreview = cropSession.isPreviewing(selectedFile) && !cropFrameVisible
    LaunchedEffect(selectedFileVersion, cropState, batchCropPreview) {
        val file = selectedFile
        val state = cropState
        if (batchCropPreview && file != null && state != null) {
            try {
                cropSession.ensurePreview(file)
            } catch (error: Exception) {
                error.rethrowIfCancellation()
                // Identity check on the state plus the previewing check stop a failure from an
                // older state or a finished preview from switching the session back to adjusting.
                if (
                    cropSession.currentCropState === state &&
                    cropSession.isPreviewing(file)
                ) {
                    cropSession.beginAdjusting()
                    messageHost.showMessage("这张图片预览失败，请调整后重试", AppMessageType.Error)
                }
            }
        }
    }
    // A batch preview shows the session's preview bitmap, which may still be null; with the frame
    // hidden otherwise, the committed crop is shown; a visible frame always yields null, so the
    // cropper is used.
    val committedCropBitmap = when {
        batchCropPreview -> selectedFile?.let(cropSession::previewBitmap)
        selectedFile != null && !cropFrameVisible -> cropSession.committedCropBitmap(selectedFile)
        else -> null
    }

    Box(
        modifier = modifier
            .clipToBounds()
            .background(canvasBackground),
        contentAlignment = Alignment.Center,
    ) {
        // Order matters: the error checks run before the cropper branch, so a failed load never
        // shows a stale crop state.
        when {
            // With no file and no accepted source kinds there is nothing to pick, so only the
            // prompt text is shown.
            selectedFile == null && sourcePolicy.acceptedKinds.isEmpty() ->
                ImageWorkbenchCanvasPlaceholder("填写右侧参数后提交")
            selectedFile == null ->
                ImageWorkbenchCanvasSourcePicker(
                    sourcePolicy,
                    presentation = sourcePolicy.sourcePickerPresentation(
                        feature = context.feature,
                        location = ImageWorkbenchSourcePickerLocation.Canvas,
                    ),
                    actions = actions,
                )
            loadError != null ->
                ImageWorkbenchCanvasPlaceholder(loadError.orEmpty())
            context.selectedImageState is ImageWorkbenchImageLoadState.Failed ->
                ImageWorkbenchCanvasPlaceholder(
                    if (usesExplicitImageReadFailure) {
                        imageLoadFailedMessage
                    } else {
                        context.selectedImageState.message
                    },
                )
            // The cropper area appears only once the selected version is no longer loading and the
            // session has a crop state; anything else falls to the loading indicator.
            loadingFileVersion != selectedFileVersion && cropState != null -> {
                // While a batch preview bitmap is still being produced, loading is shown instead
                // of briefly showing the editable cropper.
                if (batchCropPreview && committedCropBitmap == null) {
                    ImageWorkbenchCanvasLoading()
                } else {
                    // Fades between the bitmap and the live cropper when the committed or
                    // previewed bitmap appears or disappears.
                    Crossfade(
                        targetState = committedCropBitmap,
                        animationSpec = tween(durationMillis = 180),
                        label = "crop-commit-preview",
                    ) { previewBitmap ->
                        if (previewBitmap != null) {
                            ImageWorkbenchCommittedCropPreview(
                                bitmap = previewBitmap,
                                cropOutsidePreview = cropOutsidePreview,
                                viewportScale = 1f,
                                modifier = Modifier.fillMaxSize(),
                            )
                        } else {
                            TxgjCropperPreview(
                                cropState,
                                cropperStyle,
                                Modifier
                                    .fillMaxSize()
                                    .clipToBounds(),
                                cropInteractionEnabled,
                                viewportResetKey,
                                onViewportScaleChange,
                            )
                        }
                    }
                }
            }
            else ->
                ImageWorkbenchCanvasLoading()
        }
    }
}

/**
 * The backdrop uses the same fit arithmetic as ContentScale.Fit, so it lies exactly under the
 * drawn pixels and shows through transparent areas.
 */
@Composable
private fun ImageWorkbenchCommittedCropPreview(
    bitmap: ImageBitmap,
    cropOutsidePreview: ImageWorkbenchCropOutsidePreview,
    viewportScale: Float,
    modifier: Modifier = Modifier,
) {
    val transparentLight = MaterialTheme.colorScheme.surface
    val transparentDark = MaterialTheme.colorScheme.outlineVariant
    Image(
        bitmap = bitmap,
        contentDescription = null,
        modifier = modifier
            .graphicsLayer(
                scaleX = viewportScale,
                scaleY = viewportScale,
            )
            .padding(txgjPcTokens().layout.editorCanvasImagePadding)
            .drawWithCache {
                val imageWidth = bitmap.width.toFloat()
                val imageHeight = bitmap.height.toFloat()
                // Fit scale example: a 400×200 bitmap in a 300×300 area gives min(0.75, 1.5) =
                // 0.75, a 300×150 drawing and topLeft (0, 75).
                val scale = minOf(size.width / imageWidth, size.height / imageHeight)
                val drawingSize = Size(width = imageWidth * scale, height = imageHeight * scale)
                val topLeft = Offset(
                    x = (size.width - drawingSize.width) / 2f,
                    y = (size.height - drawingSize.height) / 2f,
                )
                // Coerced to at least one pixel so the row and column counts below stay finite.
                val cellSize = 12.dp.toPx().coerceAtLeast(1f)
                onDrawBehind {
                    // Default draws no backdrop, leaving the canvas background behind transparent
                    // pixels.
                    if (cropOutsidePreview == ImageWorkbenchCropOutsidePreview.Default) return@onDrawBehind
                    when (cropOutsidePreview) {
                        is ImageWorkbenchCropOutsidePreview.Solid -> drawRect(cropOutsidePreview.color, topLeft, drawingSize)
                        // Checkerboard clipped to the fitted image bounds
                        else -> clipRect(
                            left = topLeft.x,
                            top = topLeft.y,
                            right = topLeft.x + drawingSize.width,
                            bottom = topLeft.y + drawingSize.height,
                        ) {
                            drawRect(transparentLight, topLeft, drawingSize)
                            // The extra row and column cover a partial last cell; with 150 px
                            // height and 12 px cells that is 13 rows reaching 156 px, and the
                            // clipRect trims the overflow.
                            val rows = (drawingSize.height / cellSize).toInt() + 1
                            val columns = (drawingSize.width / cellSize).toInt() + 1
                            for (row in 0 until rows) {
                                for (column in 0 until columns) {
                                    // Cells whose row plus column is odd get the dark colour, so
                                    // the light rect drawn first forms the other half of the
                                    // checkerboard.
                                    if ((row + column) % 2 != 0) {
                                        drawRect(
                                            color = transparentDark,
                                            topLeft = topLeft + Offset(column * cellSize, row * cellSize),
                                            size = Size(cellSize, cellSize),
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            },
        contentScale = ContentScale.Fit,
    )
}

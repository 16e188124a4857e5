package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCanvasRole
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchRotationControl
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.ui.components.AppInlineMessage
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import java.io.File
import kotlinx.coroutines.CoroutineScope

// Canvas area of the workbench with its toolbars and the image track below it.
@Composable
private fun ImageWorkbenchWorkspaceContent(
    gifPreviewVisible: Boolean,
    gifMaterialSecondaryActive: Boolean,
    gifSelectedVideo: Boolean,
    gifCanvasPreviewFile: File?,
    cropSession: ImageWorkbenchCropSession,
    gifCanvasSize: IntSize,
    gifCanvasBackgroundColor: Color,
    gifFitMode: String,
    gifText: String,
    gifTextPosition: String,
    customCanvasActive: Boolean,
    canvasHoverSource: MutableInteractionSource,
    workspaceInputBlocked: Boolean,
    gifMaterialActive: Boolean,
    gifWorkspace: ImageWorkbenchGifWorkspaceController,
    workspaceBusy: Boolean,
    batchCropToolsVisible: Boolean,
    showCanvasToolbar: Boolean,
    colors: ColorScheme,
    imageOperationEnabled: Boolean,
    context: ImageWorkbenchContext,
    actions: ImageWorkbenchActions,
    toolbarEnabled: Boolean,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    rotationControl: ImageWorkbenchRotationControl?,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    cropTransformEnabled: Boolean,
    paperToolbarMode: Boolean,
    photoSheetLayoutMode: Boolean,
    printCropVisible: Boolean,
    cropToolVisible: Boolean,
    supportsCropToggle: Boolean,
    directCropToolsVisible: Boolean,
    paperOrientationToggleVisible: Boolean,
    imageStitchDirectionVisible: Boolean,
    imageStitchDirection: String,
    cropFrameVisible: Boolean,
    cropCompletionVisible: Boolean,
    cropCompletionEnabled: Boolean,
    collageCropTitle: String,
    gifPreviewEnabled: Boolean,
    gifPreviewTotalFrameCount: Int,
    gifPreviewFrameIndex: Int,
    gifPreviewFrameDurationMillis: Long,
    batchCropWorkspace: Boolean,
    cropFrameRequestedDelegate: MutableState<Boolean>,
    cropCommitPendingDelegate: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    zoomState: WorkspaceZoomState,
    messageHost: AppMessageHostState,
    currentSelectedFileDelegate: State<File?>,
    printImageFocused: Boolean,
    onRequestRemoveFile: (File) -> Unit,
    hasSourceFiles: Boolean,
    activeViewportScale: Float,
    tokens: TxgjPcTokens,
    appOverlay: AppOverlayState,
    canvasHoveredDelegate: State<Boolean>
) {
    Column(modifier = Modifier.fillMaxSize()) {
        val canvasMode = when {
            // Gif mode wins over the custom canvas and the cropper. It still yields when a
            // secondary material is active, unless that material is a video. A committed crop for
            // the preview file replaces its bitmap, and a null file gives a null bitmap.
            gifPreviewVisible && (!gifMaterialSecondaryActive || gifSelectedVideo) -> ImageWorkbenchCanvasMode.Gif(
                file = gifCanvasPreviewFile,
                imageBitmap = gifCanvasPreviewFile
                    ?.let(cropSession::committedCropBitmap),
                materialSize = gifCanvasSize,
                backgroundColor = gifCanvasBackgroundColor,
                fitMode = gifFitMode,
                text = gifText,
                textPosition = gifTextPosition
            )
            // Reached only when the GIF branch did not match, so a custom canvas never shows
            // during a GIF preview that passes the test above.
            customCanvasActive -> ImageWorkbenchCanvasMode.Feature
            else -> ImageWorkbenchCanvasMode.Cropper
        }
        // Pointer-down clears the GIF material activation only when input is not blocked and a
        // primary (not secondary) material is active. Otherwise taps on the canvas leave the
        // activation alone.
        val canHandleGif = workspaceInputBlocked.not() &&
            gifMaterialActive && gifMaterialSecondaryActive.not()
        // Keyed on gifWorkspace so the modifier receives the same callback instance across
        // recompositions until the controller itself changes.
        val clearGifAction = remember(gifWorkspace) {
            gifWorkspace::clearMaterialActivation
        }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clipToBounds()
                .hoverable(interactionSource = canvasHoverSource)
                .clearGifMaterialActivationOnPointerDown(
                    enabled = canHandleGif,
                    onClear = clearGifAction
                )
        ) {
            // One modifier is shared by the renderer and the overlay, so both get the same padding
            // and clipping and the overlay lines up with the canvas.
            val canvasModifier = Modifier
                .fillMaxSize()
                .padding(WorkbenchCanvasOuterPadding)
                .clipToBounds()
            ImageWorkbenchCanvasRenderer(
                mode = canvasMode,
                definition = definition,
                featureState = featureState,
                context = context,
                cropSession = cropSession,
                actions = actions,
                cropFrameVisible = cropFrameVisible,
                cropperScale = zoomState.cropperScale,
                cropperResetKey = zoomState.cropperResetKey,
                onCropperZoomChanged = remember(zoomState) {
                    zoomState::cropZoomAction
                },
                paperScale = zoomState.paperScale,
                onPaperZoomChanged = remember(zoomState) {
                    zoomState::paperZoomAction
                },
                modifier = canvasModifier
            )
            // The feature overlay is hidden while the crop frame is shown. It is always told that
            // no GIF preview is visible.
            if (cropFrameVisible.not()) {
                definition.WorkspaceOverlay(
                    state = featureState,
                    context = context,
                    cropSession = cropSession,
                    actions = actions,
                    gifPreviewVisible = false,
                    viewportScale = activeViewportScale,
                    modifier = canvasModifier
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(WorkbenchCanvasOuterPadding)
            ) {
                // Keyed on feature and selected file, so state remembered inside, such as
                // previewFocused, starts fresh when either changes.
                key(context.feature, context.selectedFile) {
                    // The preview button appears only on an idle cropper canvas with a ready
                    // selected image. No crop tools or crop frame may be showing, and the selected
                    // file may have no committed crop yet.
                    if (workspaceBusy.not() &&
                        batchCropToolsVisible.not() &&
                        directCropToolsVisible.not() &&
                        hasSourceFiles &&
                        canvasMode == ImageWorkbenchCanvasMode.Cropper &&
                        cropFrameVisible.not() &&
                        context.selectedImageReady &&
                        context.selectedFile?.let(cropSession::committedCropBitmap) == null
                    ) {
                        val selectedFile = context.selectedFile
                        val croppedBitmap = selectedFile?.let(cropSession::committedCropBitmap)
                        val previewLabel = if (croppedBitmap != null) "查看裁剪" else "查看原图"
                        // Lives inside the key block above, so focus resets to false for each
                        // feature or file.
                        val previewFocused = remember { mutableStateOf(false) }
                        ImageWorkbenchTooltip(previewLabel) {
                            previewTooltipContent(
                                selectedFile = selectedFile,
                                tokens = tokens,
                                appOverlay = appOverlay,
                                croppedBitmap = croppedBitmap,
                                canvasHoveredDelegate = canvasHoveredDelegate,
                                previewFocused = previewFocused,
                                colors = colors,
                                previewLabel = previewLabel
                            )
                        }
                    }
                }
            }
        }
        when {
            // The busy check comes first, so the loading bar replaces whichever toolbar would
            // otherwise show. When busy with neither toolbar visible, no bar is drawn at all.
            workspaceBusy && (batchCropToolsVisible || showCanvasToolbar) -> {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    color = colors.surface
                ) {
                    Row(
                        modifier = Modifier.fillMaxSize(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AppInlineMessage(
                            message = "图片处理中，请稍候",
                            loading = true
                        )
                    }
                }
            }
            // The batch crop toolbar takes precedence over the canvas toolbar when both flags are
            // set.
            batchCropToolsVisible -> ImageWorkbenchCropToolbar(
                operationEnabled = imageOperationEnabled,
                isPreviewing = cropSession.isPreviewing(context.selectedFile),
                isPreparingPreview = cropSession.isPreparingPreview(),
                onRotateLeft = actions.onRotateLeft,
                onRotateRight = actions.onRotateRight,
                onFlipHorizontal = actions.onFlipHorizontal,
                onReset = actions.onReset,
                onTogglePreview = remember(cropSession, context) {
                    {
                        // Acts as a toggle. While the selected file is being previewed it returns
                        // to adjusting, otherwise it starts a preview of the whole batch.
                        if (cropSession.isPreviewing(context.selectedFile)) {
                            cropSession.beginAdjusting()
                        } else {
                            cropSession.startBatchPreview()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            // Each remembered callback below lists every value its lambda captures as a key. That
            // way it is rebuilt when any of them changes instead of acting on stale captures.
            showCanvasToolbar -> ImageWorkbenchCanvasToolbar(
                operationEnabled = if (gifPreviewVisible) context.hasSelectedImage else toolbarEnabled,
                transformEnabled = cropTransformEnabled,
                actionTargetEnabled = if (gifPreviewVisible) {
                    // In GIF preview, toolbar actions target the active primary material. This is
                    // the same condition as canHandleGif, without the input-blocked check.
                    gifMaterialActive && gifMaterialSecondaryActive.not()
                } else {
                    // Outside GIF preview, actions need a selected image.
                    context.hasSelectedImage
                },
                orientationActionMode = paperToolbarMode,
                fillWidthControlMode = photoSheetLayoutMode,
                paperOrientationText = definition.workspacePaperOrientationToggleText(featureState),
                printCropVisible = printCropVisible,
                cropToolVisible = cropToolVisible,
                supportsCropToggle = supportsCropToggle,
                directCropToolsVisible = directCropToolsVisible,
                paperOrientationToggleVisible = paperOrientationToggleVisible,
                imageStitchDirectionVisible = imageStitchDirectionVisible,
                imageStitchDirection = imageStitchDirection,
                rotationVisible = rotationControl != null,
                rotationDegrees = rotationControl?.degrees ?: 0f,
                rotationRange = rotationControl?.range ?: 0f..0f,
                cropFrameVisible = cropFrameVisible,
                cropCompletionVisible = cropCompletionVisible,
                cropCompletionEnabled = cropCompletionEnabled,
                collageCropTitle = collageCropTitle,
                canvasRoleText = if (workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Default) "预览结果" else "应用裁剪",
                cropCommitPending = cropCommitPendingDelegate.value,
                gifPreviewVisible = gifPreviewVisible,
                gifPlaying = gifWorkspace.playing,
                gifFrameSliderEnabled = gifPreviewEnabled,
                gifSourceCount = context.sourceFiles.size,
                gifFrameSliderTotal = gifPreviewTotalFrameCount,
                gifFrameSliderValue = gifPreviewFrameIndex,
                gifFrameDuration = gifPreviewFrameDurationMillis,
                gifMaterialActive = gifMaterialActive,
                gifMaterialMode = gifWorkspace.materialEditMode,
                gifMaterialVideoSelected = gifSelectedVideo,
                gifMaterialCanMovePrevious = gifWorkspace.materialCanMovePrevious,
                gifMaterialCanMoveNext = gifWorkspace.materialCanMoveNext,
                gifVideoStart = gifVideoStartMillis(featureState = featureState),
                gifVideoEnd = gifVideoEndMillis(featureState = featureState),
                onGifPlayingChange = remember(gifWorkspace) {
                    gifWorkspace::updatePlaying
                },
                onGifFrameDurationChange = remember(gifWorkspace) {
                    gifWorkspace::updateDuration
                },
                onGifMoveMaterial = remember(gifWorkspace) {
                    gifWorkspace::moveMaterial
                },
                onGifAddMusic = remember(gifWorkspace) {
                    gifWorkspace::addMusic
                },
                onGifAddText = remember(gifWorkspace) {
                    gifWorkspace::addText
                },
                onGifImportFiles = remember(gifWorkspace) {
                    gifWorkspace::importFiles
                },
                onGifActivateMaterial = remember(gifWorkspace) {
                    gifWorkspace::activateMaterial
                },
                onGifFrameIndexChange = remember(featureState) {
                    { onGifFrameIndex(featureState = featureState, it) }
                },
                onGifVideoRangeChange = remember(featureState) {
                    { onGifVideoRangeChanged(featureState = featureState, it) }
                },
                onCropDraw = remember(batchCropWorkspace, cropSession, cropFrameRequestedDelegate, cropFrameVisible) {
                    {
                        // cropFrameVisible is captured by value and therefore appears among the
                        // remember keys.
                        resetCropFrame(
                            batchCropWorkspace = batchCropWorkspace,
                            cropSession = cropSession,
                            cropFrameVisible = cropFrameVisible,
                            cropFrameRequestedDelegate = cropFrameRequestedDelegate
                        )
                    }
                },
                onCropCommit = remember(context, cropCommitPendingDelegate, cropSession, coroutineScope, zoomState, messageHost, currentSelectedFileDelegate, cropFrameRequestedDelegate, workspaceBehavior, definition, featureState) {
                    {
                        commitCropFrame(
                            context = context,
                            cropFrameRequestedDelegate = cropFrameRequestedDelegate,
                            workspaceBehavior = workspaceBehavior,
                            definition = definition,
                            featureState = featureState,
                            cropSession = cropSession,
                            coroutineScope = coroutineScope,
                            cropCommitPendingDelegate = cropCommitPendingDelegate,
                            zoomState = zoomState,
                            messageHost = messageHost,
                            currentSelectedFileDelegate = currentSelectedFileDelegate
                        )
                    }
                },
                onCropReset = remember(cropSession, context, zoomState, cropFrameRequestedDelegate, workspaceBehavior, definition, featureState) {
                    {
                        // Reset order: clear the crop for the selected file, reset the cropper
                        // zoom, drop any pending crop-frame request, then clear print image focus.
                        cropSession.reset(context.selectedFile)
                        zoomState.resetCropper()
                        cropFrameRequestedDelegate.value = false
                        clearPrintableImageFocus(
                            workspaceBehavior = workspaceBehavior,
                            definition = definition,
                            featureState = featureState
                        )
                    }
                },
                onResetImage = remember(workspaceBehavior, printImageFocused, definition, featureState, context, paperToolbarMode, actions) {
                    {
                        // On a print canvas with an image focused, only that image is reset. In
                        // paper mode the paper is reset. Otherwise the general reset action runs.
                        if (workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Print && printImageFocused) {
                            definition.resetWorkspaceImage(featureState, context)
                        } else if (paperToolbarMode) {
                            definition.resetWorkspacePaper(featureState)
                        } else {
                            actions.onReset()
                        }
                    }
                },
                onRotateLeft = remember(paperToolbarMode, definition, featureState, actions) {
                    {
                        // In paper mode rotation turns the paper, not the image.
                        if (paperToolbarMode) {
                            definition.rotateWorkspacePaperLeft(featureState)
                        } else {
                            actions.onRotateLeft()
                        }
                    }
                },
                onRotateRight = remember(paperToolbarMode, definition, featureState, actions) {
                    {
                        if (paperToolbarMode) {
                            definition.rotateWorkspacePaperRight(featureState)
                        } else {
                            actions.onRotateRight()
                        }
                    }
                },
                onFlipHorizontal = actions.onFlipHorizontal,
                onRemoveSelected = remember(context, onRequestRemoveFile) {
                    {
                        // Does nothing when no file is selected.
                        context.selectedFile?.let(onRequestRemoveFile)
                    }
                },
                onOpenCropper = remember(definition, featureState, context, cropFrameRequestedDelegate) {
                    {
                        // The image is focused before the crop frame is requested, so the frame
                        // opens on that image.
                        definition.focusWorkspaceImage(featureState, context.selectedFile)
                        cropFrameRequestedDelegate.value = true
                    }
                },
                onToggleOrientation = remember(definition, featureState) {
                    {
                        definition.toggleWorkspacePaperOrientation(featureState)
                    }
                },
                onCollageCropTitleChange = remember(featureState) {
                    { onCollageTitleChanged(featureState = featureState, title = it) }
                },
                onRotationChange = remember(definition, featureState) {
                    { onRotationChanged(definition = definition, featureState = featureState, degrees = it) }
                },
                modifier = Modifier.fillMaxWidth(),
                cropToolsAlignStart = context.feature == AppFeature.IMAGE_CROP
            )
        }
        // The image track shows only for features that require a selected source, when there are
        // source files, and never while the result preview is shown.
        if (definition.capabilities.requiresSelectedSource && hasSourceFiles && context.showsResultPreview.not()) {
            ImageWorkbenchImageTrack(
                context = context,
                onSelectFile = actions.onSelectFile,
                onSelectImages = actions.onSelectImages,
                onRemoveFile = onRequestRemoveFile,
                fileTrackMode = definition.presentation.fileTrackMode,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

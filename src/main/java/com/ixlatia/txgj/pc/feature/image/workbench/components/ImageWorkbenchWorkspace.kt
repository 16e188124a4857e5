/*
 * Builds the image workbench's editing area from the feature definition's workspace behavior, the
 * live context and the crop session. The public composable first works out every crop, canvas-role
 * and toolbar flag for the current recomposition. It then passes them to a content composable that
 * draws the canvas, a feature overlay, a corner preview button, at most one bottom bar, and the
 * image track. Crop state moves through a remembered request flag, a pending-commit guard and the
 * session's cropEnabled flag, which is rewritten after every composition. Crop commits run in a
 * coroutine tied to the composition and report back only if the selection and frame spec have not
 * changed. While the workbench is busy or not editing, key and pointer input to it is consumed.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchAdaptiveCrop
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCanvasRole
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchRotationControl
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppInlineMessage
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One inset shared by the canvas renderer, the feature overlay and the top-end preview button box,
 * so the button sits inside the same margin as the image.
 */
private val WorkbenchCanvasOuterPadding = 10.dp

/**
 * Derives all workspace flags from scratch on each recomposition and builds stable callbacks with
 * remember. The remembered request and pending flags are keyed on the feature code, so switching
 * to another feature starts them fresh.
 */
@Composable
fun ImageWorkbenchWorkspace(
    context: ImageWorkbenchContext,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    actions: ImageWorkbenchActions,
    cropSession: ImageWorkbenchCropSession,
    onRequestRemoveFile: (File) -> Unit,
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val messageHost = LocalAppMessageHost.current
    val overlay = LocalAppOverlay.current
    val canvasHoverSource = remember { MutableInteractionSource() }
    val canvasHovered = canvasHoverSource.collectIsHoveredAsState()
    val featureCode = context.feature.code
    val isBusy = context.isBusy
    // Any phase other than Editing blocks input, even when nothing is busy.
    val isWorkspaceInputBlocked = isBusy || context.phase != ImageWorkbenchPhase.Editing
    val workspaceBehavior = definition.workspaceBehavior
    val hasSourceFiles = context.sourceFiles.isNotEmpty()
    // Adaptive crop applies only when the behavior opts in with WhenRequired and the definition
    // reports that the current state needs it. When it is true, it forces each of the four crop
    // flags below on, whatever the behavior says.
    val adaptiveCropRequired = workspaceBehavior.adaptiveCrop == ImageWorkbenchAdaptiveCrop.WhenRequired &&
        definition.requiresAdaptiveCrop(featureState, context)
    val cropToolVisible = workspaceBehavior.cropToolVisible || adaptiveCropRequired
    val supportsCropToggle = workspaceBehavior.cropToggleVisible || adaptiveCropRequired
    val cropRequired = workspaceBehavior.cropRequired || adaptiveCropRequired
    val directCropToolsVisible = workspaceBehavior.directCropToolsVisible || adaptiveCropRequired
    // Batch crop workspaces use their own batch toolbar instead of the per-image frame toggle, so
    // several flags below branch on this value.
    val batchCropWorkspace = workspaceBehavior.usesBatchCropPreview
    // Starts true only for a non-batch workspace that requires crop, so the frame opens at once.
    // Batch workspaces start false and rely on cropRequired, or on the effect below, to show their
    // tools.
    val cropFrameRequested = remember(featureCode) {
        mutableStateOf(!batchCropWorkspace && cropRequired)
    }
    // Batch tools stay up while crop is required, was once requested, or batch preview is running.
    // For example, starting a batch preview keeps them visible even after the request flag is
    // cleared.
    val batchCropToolsVisible = batchCropWorkspace && (
        cropRequired || cropFrameRequested.value || cropSession.isBatchPreviewEnabled
        )
    // In batch mode the frame hides while the session is in preview mode, even when crop is
    // required. For example, batch with cropRequired true and isPreviewMode true gives false.
    // Outside batch mode the frame follows only the request flag.
    val cropFrameVisible = if (batchCropWorkspace) {
        !cropSession.isPreviewMode && (cropRequired || cropFrameRequested.value)
    } else {
        cropFrameRequested.value
    }
    // Runs again whenever cropRequired flips. It only ever sets the request flag to true, so in a
    // batch workspace the tools remain after a requirement later drops away.
    LaunchedEffect(cropRequired) {
        if (batchCropWorkspace && cropRequired) {
            cropFrameRequested.value = true
        }
    }
    val previewZoomState = rememberWorkspaceZoomState(featureCode)
    // Resets the cropper zoom when the selected file changes or the frame is shown or hidden, so a
    // new image or frame does not inherit the old zoom.
    LaunchedEffect(context.selectedFile, cropFrameVisible) {
        previewZoomState.resetCropper()
    }
    // Transform actions need both a crop state in the session and a fully loaded selected image.
    val canCropTransformPreview = cropSession.currentCropState != null &&
        context.selectedImageReady
    val workspaceImageFocused = definition.hasFocusedWorkspaceImage(featureState, context)
    val customCanvasActive = definition.usesCustomWorkspaceCanvas(
        state = featureState,
        context = context,
        cropFrameVisible = cropFrameVisible
    )
    // Each canvas role below counts only while the definition reports a custom canvas for the
    // current frame visibility. Otherwise the workspace falls back to the plain cropper.
    val photoSheetLayoutMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.PhotoSheet &&
        customCanvasActive
    val imageCollageCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Collage &&
        customCanvasActive
    // Stitch direction is offered only for a collage canvas whose collage mode string is exactly
    // "ImageStitch".
    val imageStitchDirectionVisible = imageCollageCanvasMode &&
        featureState.imageCollageMode() == "ImageStitch"
    val imageStitchDirection = featureState.imageStitchDirection()
    val workspaceRotationControl = definition.workspaceRotationControl(featureState)
    val printPaperCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Print &&
        customCanvasActive
    val imageToPdfCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.ImageToPdf &&
        customCanvasActive
    // Both Print and ImageToPdf expose the print crop entry, but only Print gets the paper
    // orientation toggle.
    val printCropVisible = printPaperCanvasMode || imageToPdfCanvasMode
    val paperOrientationToggleVisible = printPaperCanvasMode
    val printImageFocused = workspaceBehavior.supportsPrintableImageFocus && workspaceImageFocused
    // Decides whether toolbar actions act on the paper or on the image. Print acts on the paper
    // unless an image is focused. ImageToPdf always acts on the paper. Other custom canvases act
    // on the paper only when they are not a collage or photo sheet and no image is focused. For
    // example, Print with a focused image gives false, so rotate and reset reach the image.
    val paperToolbarMode = when {
        printPaperCanvasMode -> !printImageFocused
        imageToPdfCanvasMode -> true
        else -> customCanvasActive && !imageCollageCanvasMode && !workspaceImageFocused && !photoSheetLayoutMode
    }
    // A custom canvas only needs some selected image. The cropper also needs a transformable crop
    // state.
    val toolbarEnabled = if (customCanvasActive) {
        context.hasSelectedImage
    } else {
        canCropTransformPreview
    }
    val currentPreviewScale = previewZoomState.activeScale(customCanvasActive)
    // The completion button appears once the toggle is supported and the frame is shown. It is
    // enabled only when the crop can also be transformed.
    val canCropFrame = supportsCropToggle && cropFrameVisible
    val canFinishCrop = canCropFrame && canCropTransformPreview
    // Collage crop title: the position comes from availableSourceFiles. A miss (-1) or no
    // selection both become 0, and the label is 1-based, so index 2 reads as image 3.
    val sheetCropTitle = if (
        workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Collage &&
        cropFrameVisible
    ) {
        val selectedIndex = context.selectedFile
            ?.let { selected ->
                context.availableSourceFiles.indexOfWorkbenchFile(selected).coerceAtLeast(0)
            }
            ?: 0
        "裁剪第 ${selectedIndex + 1} 张图片"
    } else {
        null
    }
    // Commits launched here belong to this composition's scope, so leaving the composition cancels
    // them, and their finally blocks still clear the pending flag.
    val cropCommitScope = rememberCoroutineScope()
    // A running commit reads this holder after it finishes, so it sees the latest selection rather
    // than the one captured when it started.
    val selectedFileState = rememberUpdatedState(context.selectedFile)
    // Guards against overlapping commits. Keyed on the feature code, so a new feature never
    // inherits a stuck flag.
    val cropCommitPending = remember(featureCode) { mutableStateOf(false) }
    // Built once per set of dependencies and handed to the GIF controller. Its commit argument
    // decides whether the cropper viewport is reset after a real commit.
    val launchCropCommit = remember(
        cropSession,
        cropCommitPending,
        cropCommitScope,
        previewZoomState,
        messageHost,
        selectedFileState
    ) {
        { file: File, commit: Boolean, onResult: (Boolean) -> Unit ->
            launchCropCommit(
                cropSession = cropSession,
                coroutineScope = cropCommitScope,
                cropCommitPending = cropCommitPending,
                zoomState = previewZoomState,
                messageHost = messageHost,
                currentSelectedFile = selectedFileState,
                file = file,
                resetViewport = commit,
                onFinished = onResult
            )
        }
    }
    // Stable callback that lets the GIF controller open or close the crop frame through the same
    // request flag the toolbar uses.
    val handleCropFrameRequested = remember(cropFrameRequested) {
        { value: Boolean -> onCropFrameRequestedChanged(cropFrameRequested, value) }
    }
    val resetCropPreviewScale = remember(previewZoomState) { previewZoomState::resetCropper }
    // The GIF/video controller receives the frame, commit and zoom-reset callbacks, so its
    // material editing drives cropping through this workspace's state and not its own.
    val gifWorkspaceState = rememberImageWorkbenchGifWorkspaceController(
        featureCode = featureCode,
        visible = workspaceBehavior.gifPreview,
        context = context,
        featureState = featureState,
        actions = actions,
        cropSession = cropSession,
        fallbackBackgroundColor = colors.surface,
        onCropFrameVisibleChange = handleCropFrameRequested,
        onCommitCrop = launchCropCommit,
        onResetCropper = resetCropPreviewScale
    )
    val imageToVideoPreviewVisible = gifWorkspaceState.visible
    // Whether the custom canvas has any toolbar action to offer. GIF preview and photo sheet
    // always do. Paper mode does only with print crop or the orientation toggle. Otherwise it
    // needs stitch direction, a rotation control, the crop toggle or the crop tool.
    val customCanvasApplicableActions = when {
        imageToVideoPreviewVisible -> true
        photoSheetLayoutMode -> true
        paperToolbarMode -> printCropVisible || paperOrientationToggleVisible
        else -> {
            imageStitchDirectionVisible ||
                workspaceRotationControl != null ||
                supportsCropToggle ||
                cropToolVisible
        }
    }
    // The batch toolbar takes the bottom slot when it is visible, and quiet-preview features never
    // show the canvas toolbar. Otherwise an applicable action or a crop frame shows it.
    val showsCanvasToolbar = !batchCropToolsVisible &&
        !workspaceBehavior.quietPreview &&
        (
            customCanvasApplicableActions ||
                canCropFrame ||
                cropFrameVisible
            )
    val imageToVideoPreviewEnabled = gifWorkspaceState.enabled
    val imageToVideoPreviewFrameIndex = gifWorkspaceState.frameIndex
    val imageToVideoPreviewFrameDurationMillis = gifWorkspaceState.frameDurationMillis
    val imageToVideoPreviewTotalFrameCount = gifWorkspaceState.totalFrameCount
    val imageToVideoCanvasPreviewFile = gifWorkspaceState.canvasPreviewFile
    val imageToVideoCanvasSize = gifWorkspaceState.canvasSize
    val imageToVideoCanvasBackgroundColor = gifWorkspaceState.canvasBackgroundColor
    val imageToVideoFitMode = gifWorkspaceState.fitMode
    val imageToVideoText = gifWorkspaceState.text
    val imageToVideoTextPosition = gifWorkspaceState.textPosition
    val usesImageToVideoMaterial = gifWorkspaceState.materialActive
    val showsImageToVideoMaterialPicker = gifWorkspaceState.materialSecondaryActive
    val usesImageToVideoMusic = gifWorkspaceState.selectedVideo

    // Runs after each successful composition, so the session's cropEnabled always matches the
    // flags just computed without writing to the session during composition itself.
    SideEffect {
        updateCropEnabled(
            isGlobalCropEnabled = batchCropWorkspace,
            cropSession = cropSession,
            workspaceBehavior = workspaceBehavior,
            cropRequired = cropRequired,
            showsGifFramePreview = imageToVideoPreviewVisible,
            gifMaterialSecondaryActive = showsImageToVideoMaterialPicker,
            selectedIsGifVideo = usesImageToVideoMusic,
            cropFrameVisible = cropFrameVisible,
            cropFrameRequested = cropFrameRequested
        )
    }

    // While input is blocked, swallow every key except Tab and all pointer events.
    val workbenchModifier = modifier
        .onPreviewKeyEvent {
            // Returning true consumes the key. Tab is let through so focus can still leave the
            // workspace.
            isWorkspaceInputBlocked && it.key != Key.Tab
        }
        .pointerInput(isWorkspaceInputBlocked) {
            if (isWorkspaceInputBlocked) {
                awaitPointerEventScope {
                    // Loops until the flag changes and the coroutine is cancelled, consuming every
                    // change so the content below never reacts to clicks or drags.
                    while (true) {
                        val event = awaitPointerEvent()
                        event.changes.forEach { change -> change.consume() }
                    }
                }
            }
        }
    Surface(
        modifier = workbenchModifier,
        color = colors.surfaceContainer
    ) {
        // Passes the derived flags and shared state holders down. The content composable redoes no
        // policy work except choosing the canvas mode and bottom bar.
        ImageWorkbenchWorkspaceContent(
            gifPreviewVisible = imageToVideoPreviewVisible,
            gifMaterialSecondaryActive = showsImageToVideoMaterialPicker,
            gifSelectedVideo = usesImageToVideoMusic,
            gifCanvasPreviewFile = imageToVideoCanvasPreviewFile,
            cropSession = cropSession,
            gifCanvasSize = imageToVideoCanvasSize,
            gifCanvasBackgroundColor = imageToVideoCanvasBackgroundColor,
            gifFitMode = imageToVideoFitMode,
            gifText = imageToVideoText,
            gifTextPosition = imageToVideoTextPosition,
            customCanvasActive = customCanvasActive,
            canvasHoverSource = canvasHoverSource,
            workspaceInputBlocked = isWorkspaceInputBlocked,
            gifMaterialActive = usesImageToVideoMaterial,
            gifWorkspace = gifWorkspaceState,
            workspaceBusy = isBusy,
            batchCropToolsVisible = batchCropToolsVisible,
            showCanvasToolbar = showsCanvasToolbar,
            colors = colors,
            imageOperationEnabled = toolbarEnabled,
            context = context,
            actions = actions,
            toolbarEnabled = toolbarEnabled,
            definition = definition,
            featureState = featureState,
            rotationControl = workspaceRotationControl,
            workspaceBehavior = workspaceBehavior,
            cropTransformEnabled = canCropTransformPreview,
            paperToolbarMode = paperToolbarMode,
            photoSheetLayoutMode = photoSheetLayoutMode,
            printCropVisible = printCropVisible,
            cropToolVisible = cropToolVisible,
            supportsCropToggle = supportsCropToggle,
            directCropToolsVisible = directCropToolsVisible,
            paperOrientationToggleVisible = paperOrientationToggleVisible,
            imageStitchDirectionVisible = imageStitchDirectionVisible,
            imageStitchDirection = imageStitchDirection,
            cropFrameVisible = cropFrameVisible,
            cropCompletionVisible = canCropFrame,
            cropCompletionEnabled = canFinishCrop,
            collageCropTitle = sheetCropTitle,
            gifPreviewEnabled = imageToVideoPreviewEnabled,
            gifPreviewTotalFrameCount = imageToVideoPreviewTotalFrameCount,
            gifPreviewFrameIndex = imageToVideoPreviewFrameIndex,
            gifPreviewFrameDurationMillis = imageToVideoPreviewFrameDurationMillis,
            batchCropWorkspace = batchCropWorkspace,
            cropFrameRequested = cropFrameRequested,
            cropCommitPending = cropCommitPending,
            coroutineScope = cropCommitScope,
            zoomState = previewZoomState,
            messageHost = messageHost,
            currentSelectedFile = selectedFileState,
            printImageFocused = printImageFocused,
            onRequestRemoveFile = onRequestRemoveFile,
            hasSourceFiles = hasSourceFiles,
            activeViewportScale = currentPreviewScale,
            tokens = tokens,
            appOverlay = overlay,
            canvasHovered = canvasHovered
        )
    }
}

/**
 * Named accessors and setters over the state holders that the functions below pass around.
 */
private fun MutableState<Boolean>.readPreviewFocused(): Boolean = value

private fun MutableState<Boolean>.writePreviewFocused(value: Boolean) {
    this.value = value
}

private fun State<Boolean>.readCanvasHovered(): Boolean = value

private fun MutableState<Boolean>.readCropFrameRequested(): Boolean = value

private fun MutableState<Boolean>.writeCropFrameRequested(value: Boolean) {
    this.value = value
}

private fun State<File?>.readCurrentSelectedFile(): File? = value

private fun MutableState<Boolean>.readCropCommitPending(): Boolean = value

private fun MutableState<Boolean>.writeCropCommitPending(value: Boolean) {
    this.value = value
}

/**
 * Starts one crop commit at a time for file. If resetViewport is true, the cropper zoom is reset
 * after a real commit. onFinished receives true unless the commit threw, and it is skipped
 * entirely when a commit is already pending or when the selection or frame spec changed during the
 * commit.
 */
private fun launchCropCommit(
    cropSession: ImageWorkbenchCropSession,
    coroutineScope: CoroutineScope,
    cropCommitPending: MutableState<Boolean>,
    zoomState: WorkspaceZoomState,
    messageHost: AppMessageHostState,
    currentSelectedFile: State<File?>,
    file: File,
    resetViewport: Boolean,
    onFinished: (Boolean) -> Unit,
) {
    // A second request while one is running is dropped outright. Its onFinished is never called,
    // so callers must not wait on it.
    if (cropCommitPending.readCropCommitPending()) return
    cropCommitPending.writeCropCommitPending(true)
    // Captured before the launch so the finally block can tell whether the frame was changed while
    // the commit ran.
    val requestedFrameSpec = cropSession.cropFrameSpec
    coroutineScope.launch {
        // Starts as true, so a skipped commit counts as success and still closes the frame.
        var succeeded = true
        try {
            // A clean crop that already has a committed bitmap needs no new commit.
            val skipCommit = !cropSession.isCropDirty(file) && cropSession.committedCropBitmap(file) != null
            if (!skipCommit) {
                cropSession.commitCroppedBitmap(file)
                // Only a real commit may reset the viewport. A skipped one leaves the user's zoom
                // alone.
                if (resetViewport) {
                    zoomState.resetCropper()
                }
            }
        } catch (error: Exception) {
            // Failure is recorded before rethrowIfCancellation is called, so the error message
            // below is reached only if that call returns.
            succeeded = false
            error.rethrowIfCancellation()
            messageHost.showMessage("裁剪预览失败，请重试", AppMessageType.Error)
        } finally {
            // Cleared on every outcome, including exceptions, so a failed commit never blocks
            // later ones.
            cropCommitPending.writeCropCommitPending(false)
            // Only report back when the selection and frame have not changed meanwhile.
            if (currentSelectedFile.readCurrentSelectedFile() == file && cropSession.cropFrameSpec == requestedFrameSpec) {
                onFinished(succeeded)
            }
        }
    }
}

/**
 * Only features that support printable image focus are asked to clear it. Others are left alone.
 */
private fun clearPrintableImageFocus(
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
) {
    if (workspaceBehavior.supportsPrintableImageFocus) {
        definition.clearWorkspaceImageFocus(featureState)
    }
}

private fun onCropFrameRequestedChanged(
    cropFrameRequested: MutableState<Boolean>,
    value: Boolean
) {
    cropFrameRequested.value = value
}


// Adaptive crop follows the request flag; otherwise the frame, batch preview or a committed crop keeps cropping on.
private fun updateCropEnabled(
    isGlobalCropEnabled: Boolean,
    cropSession: ImageWorkbenchCropSession,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    cropRequired: Boolean,
    showsGifFramePreview: Boolean,
    gifMaterialSecondaryActive: Boolean,
    selectedIsGifVideo: Boolean,
    cropFrameVisible: Boolean,
    cropFrameRequested: MutableState<Boolean>
) {
    // Called on every composition in batch workspaces, so enableBoundedSourceCache is invoked over
    // and over with no guard here.
    if (isGlobalCropEnabled) {
        cropSession.enableBoundedSourceCache()
    }
    // The branch order sets the priority. Features with adaptive crop take the first branch even
    // when not required right now. For example, adaptive crop with nothing required, no request
    // and no batch preview turns cropping off, even if a committed crop exists.
    val enabled = if (workspaceBehavior.adaptiveCrop != ImageWorkbenchAdaptiveCrop.None) {
        cropRequired || cropFrameRequested.value || cropSession.isBatchPreviewEnabled
    } else if (cropRequired) {
        true
    } else if (showsGifFramePreview) {
        cropSession.hasAnyCommittedCrop() || (gifMaterialSecondaryActive && !selectedIsGifVideo && cropFrameVisible)
    } else {
        // The default case keeps cropping on while the frame is shown, a batch preview runs, or
        // any committed crop exists.
        cropFrameVisible || cropSession.isBatchPreviewEnabled || cropSession.hasAnyCommittedCrop()
    }
    // Written every time, even when the value is unchanged.
    cropSession.cropEnabled = enabled
}

/**
 * Icon button that opens the selected file in the app overlay's image preview.
 */
@Composable
private fun PreviewButton(
    selectedFile: File?,
    tokens: TxgjPcTokens,
    appOverlay: AppOverlayState,
    previewImageBitmap: ImageBitmap?,
    canvasHovered: State<Boolean>,
    previewFocused: MutableState<Boolean>,
    colors: ColorScheme,
    previewLabel: String
) {
    // The button stays in layout and focusable at alpha 0, so a keyboard user can still reach it.
    // Gaining focus makes it visible through previewFocused.
    IconButton(
        onClick = {
            selectedFile?.let {
                // Hands the committed crop bitmap along with the file. The bitmap may be null.
                appOverlay.showImagePreview(it, previewImageBitmap)
            }
        },
        modifier = Modifier
            .size(tokens.layout.resourceManagerNavigationIconContainerSize)
            .alpha(if (canvasHovered.value || previewFocused.value) 1f else 0f)
            .onFocusChanged { onPreviewFocusChanged(previewFocused, it) },
        enabled = selectedFile != null
    ) {
        Icon(
            imageVector = Icons.Outlined.OpenInFull,
            contentDescription = previewLabel,
            modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize),
            tint = colors.onSurfaceVariant
        )
    }
}

private fun onPreviewFocusChanged(
    previewFocused: MutableState<Boolean>,
    focusState: FocusState
) {
    previewFocused.value = focusState.isFocused
}


private fun updateGifVideoStart(
    featureState: ImageFeatureSession,
    value: Int,
) {
    featureState.updateGifVideoStartMillis(value)
}

private fun updateGifVideoEnd(
    featureState: ImageFeatureSession,
    value: Int,
) {
    featureState.updateGifVideoEndMillis(value)
}

/**
 * Flips the frame relative to its visible state, not to the request flag. In batch mode the
 * session first returns to adjusting so a running preview ends. Example: batch with cropRequired
 * true and frame visible sets the request to false, but the frame stays visible because
 * cropRequired is still true.
 */
private fun onCropFrameToggle(
    isGlobalCropEnabled: Boolean,
    cropSession: ImageWorkbenchCropSession,
    cropFrameVisible: Boolean,
    cropFrameRequested: MutableState<Boolean>
) {
    if (isGlobalCropEnabled) {
        cropSession.beginAdjusting()
    }
    cropFrameRequested.value = !cropFrameVisible
}

private fun onCropCommitResult(
    cropFrameRequested: MutableState<Boolean>,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    success: Boolean
) {
    // On failure the frame stays open with the request untouched, so the user can retry.
    if (!success) return
    cropFrameRequested.value = false
    clearPrintableImageFocus(workspaceBehavior, definition, featureState)
}

/**
 * Commits the crop for the current selection with a viewport reset. On success it closes the frame
 * and clears printable focus.
 */
private fun onCropCommitClick(
    context: ImageWorkbenchContext,
    cropFrameRequested: MutableState<Boolean>,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    cropSession: ImageWorkbenchCropSession,
    coroutineScope: CoroutineScope,
    cropCommitPending: MutableState<Boolean>,
    zoomState: WorkspaceZoomState,
    messageHost: AppMessageHostState,
    selectedFile: State<File?>
) {
    // With no selection, nothing is launched and no callback runs.
    context.selectedFile?.let { file ->
        launchCropCommit(
            cropSession,
            coroutineScope,
            cropCommitPending,
            zoomState,
            messageHost,
            selectedFile,
            file,
            true
        ) { success ->
            onCropCommitResult(
                cropFrameRequested = cropFrameRequested,
                workspaceBehavior = workspaceBehavior,
                definition = definition,
                featureState = featureState,
                success = success
            )
        }
    }
}

private fun onStitchDirectionChange(
    featureState: ImageFeatureSession,
    direction: String
) {
    featureState.updateImageStitchDirection(direction)
}

private fun onRotationChange(
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    rotationDegrees: Float
) {
    definition.updateWorkspaceRotation(featureState, rotationDegrees)
}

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
    collageCropTitle: String?,
    gifPreviewEnabled: Boolean,
    gifPreviewTotalFrameCount: Int,
    gifPreviewFrameIndex: Int,
    gifPreviewFrameDurationMillis: Long,
    batchCropWorkspace: Boolean,
    cropFrameRequested: MutableState<Boolean>,
    cropCommitPending: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    zoomState: WorkspaceZoomState,
    messageHost: AppMessageHostState,
    currentSelectedFile: State<File?>,
    printImageFocused: Boolean,
    onRequestRemoveFile: (File) -> Unit,
    hasSourceFiles: Boolean,
    activeViewportScale: Float,
    tokens: TxgjPcTokens,
    appOverlay: AppOverlayState,
    canvasHovered: State<Boolean>
) {
    Column(modifier = Modifier.fillMaxSize()) {
        // The GIF canvas wins while the GIF preview shows, unless the material picker is active
        // with a non-video selection. Then the custom feature canvas and, last, the plain cropper
        // are used.
        val canvasMode = when {
            gifPreviewVisible && (!gifMaterialSecondaryActive || gifSelectedVideo) -> ImageWorkbenchCanvasMode.Gif(
                file = gifCanvasPreviewFile,
                bitmapOverride = gifCanvasPreviewFile
                    ?.let(cropSession::committedCropBitmap),
                canvasSize = gifCanvasSize,
                backgroundColor = gifCanvasBackgroundColor,
                fitMode = gifFitMode,
                text = gifText,
                textPosition = gifTextPosition
            )
            customCanvasActive -> ImageWorkbenchCanvasMode.Feature
            else -> ImageWorkbenchCanvasMode.Cropper
        }
        // Pointer-down clears the material activation only while input is allowed, a material is
        // active and its picker is not open.
        val canHandleGif = workspaceInputBlocked.not() &&
            gifMaterialActive && gifMaterialSecondaryActive.not()
        // Remembered bound reference, so the pointer modifier is not rebuilt each recomposition.
        val clearGifAction = remember(gifWorkspace) {
            gifWorkspace::clearMaterialActivation
        }
        // weight(1f) gives the canvas all height left over by the bottom bar and track. The hover
        // source feeds canvasHovered, which drives the preview button's visibility.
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
            // Shared by the renderer and the overlay so both draw in the same padded, clipped
            // area.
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
                cropperViewportScale = zoomState.cropperScale,
                cropperViewportResetKey = zoomState.cropperResetKey,
                onCropperScaleChange = remember(zoomState) {
                    UpdateCropperScale(zoomState)
                },
                paperScale = zoomState.paperScale,
                onPaperScaleChange = remember(zoomState) {
                    UpdatePaperScale(zoomState)
                },
                modifier = canvasModifier
            )
            // The feature overlay is hidden while the crop frame is shown, so it is always told
            // that no crop frame is visible.
            if (cropFrameVisible.not()) {
                definition.WorkspaceOverlay(
                    state = featureState,
                    context = context,
                    cropSession = cropSession,
                    actions = actions,
                    cropFrameVisible = false,
                    viewportScale = activeViewportScale,
                    modifier = canvasModifier
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(WorkbenchCanvasOuterPadding)
            ) {
                // Restarts this subtree when the feature or selection changes, so the remembered
                // focus flag of the preview button resets.
                key(context.feature, context.selectedFile) {
                    // The preview button appears only in plain cropper mode. The workspace must be
                    // idle, with no batch or direct crop tools and no open frame, and hold a
                    // loaded selected image with no committed crop.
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
                        val previewFocused = remember { mutableStateOf(false) }
                        ImageWorkbenchTooltip(previewLabel) {
                            PreviewButton(
                                selectedFile = selectedFile,
                                tokens = tokens,
                                appOverlay = appOverlay,
                                previewImageBitmap = croppedBitmap,
                                canvasHovered = canvasHovered,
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
            // Bottom bar priority: the busy message replaces whichever toolbar would have shown.
            // Then come the batch toolbar and the canvas toolbar, and otherwise no bar.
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
            batchCropToolsVisible -> ImageWorkbenchCropToolbar(
                enabled = imageOperationEnabled,
                previewing = cropSession.isPreviewing(context.selectedFile),
                preparingPreview = cropSession.isPreparingPreview,
                onRotateLeft = actions.onRotateLeft,
                onRotateRight = actions.onRotateRight,
                onFlipHorizontal = actions.onFlipHorizontal,
                onReset = actions.onReset,
                onTogglePreview = remember(cropSession, context) {
                    {
                        if (cropSession.isPreviewing(context.selectedFile)) {
                            cropSession.beginAdjusting()
                        } else {
                            cropSession.startBatchPreview()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth()
            )
            showCanvasToolbar -> ImageWorkbenchCanvasToolbar(
                enabled = if (gifPreviewVisible) context.hasSelectedImage else toolbarEnabled,
                transformEnabled = cropTransformEnabled,
                removeEnabled = if (gifPreviewVisible) {
                    gifMaterialActive && gifMaterialSecondaryActive.not()
                } else {
                    context.hasSelectedImage
                },
                paperMode = paperToolbarMode,
                photoSheetLayoutMode = photoSheetLayoutMode,
                paperOrientationText = definition.workspacePaperOrientationToggleText(featureState),
                printCropVisible = printCropVisible,
                cropToolVisible = cropToolVisible,
                cropToggleVisible = supportsCropToggle,
                directCropToolsVisible = directCropToolsVisible,
                paperOrientationToggleVisible = paperOrientationToggleVisible,
                imageStitchDirectionVisible = imageStitchDirectionVisible,
                imageStitchDirection = imageStitchDirection,
                watermarkRotationVisible = rotationControl != null,
                watermarkRotationDegrees = rotationControl?.degrees ?: 0f,
                watermarkRotationRange = rotationControl?.range ?: 0f..0f,
                cropFrameVisible = cropFrameVisible,
                completionVisible = cropCompletionVisible,
                completionEnabled = cropCompletionEnabled,
                cropEditingTitle = collageCropTitle,
                cropCompletionText = if (workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Default) "预览结果" else "应用裁剪",
                preparingCropPreview = cropCommitPending.value,
                gifPreviewVisible = gifPreviewVisible,
                gifPreviewPlaying = gifWorkspace.playing,
                gifPreviewEnabled = gifPreviewEnabled,
                gifPreviewFrameCount = context.sourceFiles.size,
                gifPreviewTotalFrameCount = gifPreviewTotalFrameCount,
                gifPreviewFrameIndex = gifPreviewFrameIndex,
                gifPreviewFrameDurationMillis = gifPreviewFrameDurationMillis,
                gifMaterialActive = gifMaterialActive,
                gifMaterialEditMode = gifWorkspace.materialEditMode,
                gifSelectedVideo = gifSelectedVideo,
                gifMaterialCanMovePrevious = gifWorkspace.materialCanMovePrevious,
                gifMaterialCanMoveNext = gifWorkspace.materialCanMoveNext,
                gifVideoStartMillis = featureState.gifVideoStartMillis(),
                gifVideoEndMillis = featureState.gifVideoEndMillis(),
                onToggleGifPreview = remember(gifWorkspace) { gifWorkspace::togglePreview },
                onSelectGifPreviewFrame = remember(gifWorkspace) { gifWorkspace::selectPreviewFrame },
                onEnterGifMaterialEditMode = remember(gifWorkspace) { gifWorkspace::enterMaterialEditMode },
                onMoveGifMaterialPrevious = remember(gifWorkspace) { gifWorkspace::moveMaterialPrevious },
                onMoveGifMaterialNext = remember(gifWorkspace) { gifWorkspace::moveMaterialNext },
                onCompleteGifMaterialEdit = remember(gifWorkspace) { gifWorkspace::completeMaterialEdit },
                onCancelGifMaterialEdit = remember(gifWorkspace) { gifWorkspace::cancelMaterialEdit },
                onGifVideoStartMillisChange = remember(featureState) {
                    { value: Int -> updateGifVideoStart(featureState, value) }
                },
                onGifVideoEndMillisChange = remember(featureState) {
                    { value: Int -> updateGifVideoEnd(featureState, value) }
                },
                onShowCropFrame = remember(batchCropWorkspace, cropSession, cropFrameRequested, cropFrameVisible) {
                    {
                        onCropFrameToggle(
                            isGlobalCropEnabled = batchCropWorkspace,
                            cropSession = cropSession,
                            cropFrameVisible = cropFrameVisible,
                            cropFrameRequested = cropFrameRequested
                        )
                    }
                },
                onCompleteCrop = remember(context, cropCommitPending, cropSession, coroutineScope, zoomState, messageHost, currentSelectedFile, cropFrameRequested, workspaceBehavior, definition, featureState) {
                    {
                        onCropCommitClick(
                            context = context,
                            cropFrameRequested = cropFrameRequested,
                            workspaceBehavior = workspaceBehavior,
                            definition = definition,
                            featureState = featureState,
                            cropSession = cropSession,
                            coroutineScope = coroutineScope,
                            cropCommitPending = cropCommitPending,
                            zoomState = zoomState,
                            messageHost = messageHost,
                            selectedFile = currentSelectedFile
                        )
                    }
                },
                onCancelCrop = remember(cropSession, context, zoomState, cropFrameRequested, workspaceBehavior, definition, featureState) {
                    {
                        // Cancelling is synchronous: it resets the selected file's crop, resets
                        // the zoom, closes the frame and clears printable focus. No commit guard
                        // applies.
                        cropSession.reset(context.selectedFile)
                        zoomState.resetCropper()
                        cropFrameRequested.value = false
                        clearPrintableImageFocus(
                            workspaceBehavior = workspaceBehavior,
                            definition = definition,
                            featureState = featureState
                        )
                    }
                },
                onReset = remember(workspaceBehavior, printImageFocused, definition, featureState, context, paperToolbarMode, actions) {
                    {
                        // Reset routing: a focused printable image in a Print canvas is reset
                        // first, then the paper in paper mode, and otherwise the generic reset
                        // action runs.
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
                        // In paper mode, rotation turns the paper through the definition.
                        // Otherwise it turns the image through the shared actions. The same holds
                        // for rotating right below.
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
                        // Removal is delegated to the caller's request callback, which may still
                        // decline it.
                        context.selectedFile?.let(onRequestRemoveFile)
                    }
                },
                onEnterPrintCropMode = remember(definition, featureState, context, cropFrameRequested) {
                    {
                        // Focuses the selected image before opening the frame. With no selection
                        // the frame is still requested.
                        context.selectedFile?.let { definition.focusWorkspaceImage(featureState, it) }
                        cropFrameRequested.value = true
                    }
                },
                onTogglePaperOrientation = remember(definition, featureState) {
                    {
                        definition.toggleWorkspacePaperOrientation(featureState)
                    }
                },
                onImageStitchDirectionChange = remember(featureState) {
                    { direction: String -> onStitchDirectionChange(featureState, direction) }
                },
                onWatermarkRotationChange = remember(definition, featureState) {
                    { degrees: Float -> onRotationChange(definition, featureState, degrees) }
                },
                modifier = Modifier.fillMaxWidth(),
                cropCompletionIsPreview = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Default
            )
        }
        // The image track appears only for features that need a selected source, when files exist
        // and no result preview is shown.
        if (definition.capabilities.requiresSelectedSource && hasSourceFiles && context.showsResultPreview.not()) {
            ImageWorkbenchImageTrack(
                context = context,
                onSelectFile = actions.onSelectFile,
                onSelectImages = actions.onSelectImages,
                onRequestRemoveFile = onRequestRemoveFile,
                fileTrackMode = definition.presentation.fileTrackMode,
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}

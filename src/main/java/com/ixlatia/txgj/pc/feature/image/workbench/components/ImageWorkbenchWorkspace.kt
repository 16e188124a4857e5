package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchAdaptiveCrop
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCanvasRole
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.io.File

private val WorkbenchCanvasOuterPadding = 10.dp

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
    val canvasHovered by canvasHoverSource.collectIsHoveredAsState()
    val featureCode = context.feature.code
    val isBusy = context.isBusy
    // Blocked while busy or in any phase other than Editing. This gates keys, pointers and the add
    // and material controls.
    val isWorkspaceInputBlocked = isBusy || context.phase != ImageWorkbenchPhase.Editing
    val workspaceBehavior = definition.workspaceBehavior
    val hasSourceFiles = context.sourceFiles.isNotEmpty()
    // Adaptive crop applies only when the behavior opts into WhenRequired and the definition
    // reports a crop is needed for the current state. When it applies, it forces the four crop
    // flags below on, whatever the static behavior says.
    val adaptiveCropRequired = workspaceBehavior.adaptiveCrop == ImageWorkbenchAdaptiveCrop.WhenRequired &&
        definition.requiresAdaptiveCrop(featureState, context)
    val cropToolVisible = workspaceBehavior.cropToolVisible || adaptiveCropRequired
    val supportsCropToggle = workspaceBehavior.cropToggleVisible || adaptiveCropRequired
    val cropRequired = workspaceBehavior.cropRequired || adaptiveCropRequired
    val directCropToolsVisible = workspaceBehavior.directCropToolsVisible || adaptiveCropRequired
    val batchCropWorkspace = workspaceBehavior.usesBatchCropPreview
    // Keyed on the feature code, so switching features resets the request. It starts on only for a
    // non-batch workspace that requires a crop; the batch workspace turns it on through the effect
    // below instead.
    val cropFrameRequested = remember(featureCode) {
        mutableStateOf(!batchCropWorkspace && cropRequired)
    }
    // Batch crop tools stay visible while a crop is required, requested, or the session has batch
    // preview on. Whenever they are visible the canvas toolbar is hidden.
    val batchCropToolsVisible = batchCropWorkspace && (
        cropRequired || cropFrameRequested.value || cropSession.isBatchPreviewEnabled()
        )
    // The batch workspace hides the frame while the session is in preview mode, even when a crop
    // is required. Otherwise visibility follows only the user's request.
    val cropFrameVisible = if (batchCropWorkspace) {
        !cropSession.isPreviewMode() && (cropRequired || cropFrameRequested.value)
    } else {
        cropFrameRequested.value
    }
    // In the batch workspace the frame request is switched on once a crop becomes required, but
    // nothing here switches it off when the requirement goes away.
    LaunchedEffect(cropRequired) {
        if (batchCropWorkspace && cropRequired) {
            cropFrameRequested.value = true
        }
    }
    val previewZoomState = rememberWorkspaceZoomState(featureCode)
    // Resets the cropper zoom whenever the selected file changes or the frame is shown or hidden,
    // so a scale from one image or mode is not carried over.
    LaunchedEffect(context.selectedFile, cropFrameVisible) {
        previewZoomState.resetCropper()
    }
    // Crop transforms need an existing crop state and a loaded selected image. Either one missing
    // disables them.
    val canCropTransformPreview = cropSession.currentCropState != null &&
        context.selectedImageReady
    val workspaceImageFocused = definition.hasFocusedWorkspaceImage(featureState, context)
    val customCanvasActive = definition.usesCustomWorkspaceCanvas(
        featureState = featureState,
        context = context,
        cropFrameVisible = cropFrameVisible
    )
    val photoSheetLayoutMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.PhotoSheet &&
        customCanvasActive
    val imageCollageCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Collage &&
        customCanvasActive
    // Stitch direction applies only on an active collage canvas whose mode is exactly
    // "ImageStitch".
    val imageStitchDirectionVisible = imageCollageCanvasMode &&
        imageCollageMode(featureState) == "ImageStitch"
    val imageStitchDirection = imageStitchDirection(featureState)
    val workspaceRotationControl = definition.workspaceRotationControl(featureState)
    val printPaperCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Print &&
        customCanvasActive
    val imageToPdfCanvasMode = workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.ImageToPdf &&
        customCanvasActive
    val printCropVisible = printPaperCanvasMode || imageToPdfCanvasMode
    val paperOrientationToggleVisible = printPaperCanvasMode
    val printImageFocused = workspaceBehavior.supportsPrintableImageFocus && workspaceImageFocused
    // Print mode shows the paper toolbar unless the printable image is focused. Image-to-PDF
    // always shows it. Other custom canvases show it only when they are not collage or photo sheet
    // and no workspace image is focused.
    val paperToolbarMode = when {
        printPaperCanvasMode -> !printImageFocused
        imageToPdfCanvasMode -> true
        else -> customCanvasActive && !imageCollageCanvasMode && !workspaceImageFocused && !photoSheetLayoutMode
    }
    // A custom canvas needs only a selected image. The normal preview needs both a crop state and
    // a ready image.
    val toolbarEnabled = if (customCanvasActive) {
        context.hasSelectedImage
    } else {
        canCropTransformPreview
    }
    // The scale source depends on whether a custom canvas is active.
    val currentPreviewScale = previewZoomState.activeScale(customCanvasActive)
    // Finishing a crop needs both a togglable, visible frame and a transformable preview.
    val canCropFrame = supportsCropToggle && cropFrameVisible
    val canFinishCrop = canCropFrame && canCropTransformPreview
    val sheetCropTitle = if (
        workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.Collage &&
        cropFrameVisible
    ) {
        // A file missing from the available list gives -1, which is clamped to 0, as is a null
        // selection. The title shows a one-based position, so index 2 reads as image 3.
        val selectedIndex = context.selectedFile
            ?.let { selected ->
                context.availableSourceFiles.indexOfWorkbenchFile(selected).coerceAtLeast(0)
            }
            ?: 0
        "裁剪第 ${selectedIndex + 1} 张图片"
    } else {
        null
    }
    val cropCommitScope = rememberCoroutineScope()
    // Launched commits read the selection through this holder, so a coroutine that outlives a
    // selection change sees the current file rather than the one captured when the lambda was
    // created.
    val selectedFileState = rememberUpdatedState(context.selectedFile)
    val cropCommitPending = remember(featureCode) { mutableStateOf(false) }
    val gifPreviewConfig = workspaceBehavior.gifPreview
    // Keyed on every collaborator so the lambda keeps the same identity across recompositions, and
    // is rebuilt only when one of them is replaced.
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
                scope = cropCommitScope,
                cropCommitPending = cropCommitPending,
                zoomState = previewZoomState,
                messageHost = messageHost,
                currentSelectedFile = selectedFileState,
                file = file,
                commit = commit,
                onResult = onResult
            )
        }
    }
    // Keyed on the state holder so the callback passed to the GIF controller keeps a stable
    // identity.
    val handleCropFrameRequested = remember(cropFrameRequested) {
        { value: Boolean -> onCropFrameRequestedChange(cropFrameRequested, value) }
    }
    // A bound reference to the remembered zoom state, kept stable so the controller does not see a
    // new lambda each composition.
    val resetCropPreviewScale = remember(previewZoomState) { previewZoomState::resetCropper }
    val gifWorkspaceState = rememberImageWorkbenchGifWorkspaceController(
        featureCode = featureCode,
        gifPreviewConfig = gifPreviewConfig,
        context = context,
        featureState = featureState,
        actions = actions,
        cropSession = cropSession,
        previewContentColor = colors.surface,
        onCropFrameRequestedChange = handleCropFrameRequested,
        launchCropCommit = launchCropCommit,
        resetCropPreviewScale = resetCropPreviewScale
    )
    val imageToVideoPreviewVisible = gifWorkspaceState.visible
    // Decides whether the active canvas has any toolbar action of its own. The branches are
    // checked in order, so the GIF preview and photo sheet win over paper mode.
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
    // The toolbar is suppressed by batch crop tools or a quiet preview. Otherwise it appears when
    // there is a canvas action, a crop toggle, or a visible frame.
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

    // Runs after every successful composition, so the crop session is synced with the flags this
    // composition used, not with values from an earlier frame.
    SideEffect {
        syncCropToolState(
            batchCropWorkspace = batchCropWorkspace,
            cropSession = cropSession,
            workspaceBehavior = workspaceBehavior,
            cropRequired = cropRequired,
            imageToVideoPreviewVisible = imageToVideoPreviewVisible,
            showsImageToVideoMaterialPicker = showsImageToVideoMaterialPicker,
            usesImageToVideoMusic = usesImageToVideoMusic,
            cropFrameVisible = cropFrameVisible,
            cropFrameRequested = cropFrameRequested
        )
    }

    // While input is blocked, swallow every key except Tab and all pointer events.
    val workbenchModifier = modifier
        .onPreviewKeyEvent {
            // Returning true consumes the key. Tab is let through so focus traversal still works
            // while everything else is blocked.
            isWorkspaceInputBlocked && it.key != Key.Tab
        }
        .pointerInput(isWorkspaceInputBlocked) {
            if (isWorkspaceInputBlocked) {
                awaitPointerEventScope {
                    // The loop never exits by itself. It ends only when the pointerInput coroutine
                    // is cancelled because the key changed.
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
        Column(modifier = Modifier.fillMaxSize()) {
            // The weight lets the preview area take all height left over after the file strip.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (imageToVideoPreviewVisible) {
                    ImageToVideoWorkspacePreview(
                        resolvedOutputName = context.resolvedOutputName,
                        outputNameMode = context.outputNameMode,
                        sourceFiles = cropSession.currentSourceFiles,
                        files = cropSession.currentFiles,
                        vipLocked = context.vipLocked,
                        showMaterialControls = usesImageToVideoMaterial,
                        showMusicControls = usesImageToVideoMusic,
                        showMaterialPicker = showsImageToVideoMaterialPicker,
                        selectedFile = imageToVideoCanvasPreviewFile,
                        frameDurationMillis = imageToVideoCanvasSize,
                        backgroundColor = imageToVideoCanvasBackgroundColor,
                        fitMode = imageToVideoFitMode,
                        text = imageToVideoText,
                        textPosition = imageToVideoTextPosition,
                        interactionEnabled = !isWorkspaceInputBlocked && usesImageToVideoMaterial,
                        hoverSource = canvasHoverSource,
                        framePreview = true,
                        materialEnabled = !isWorkspaceInputBlocked,
                        gifEnabled = imageToVideoPreviewEnabled,
                        usesMaterialControls = usesImageToVideoMaterial,
                        usesMusicControls = usesImageToVideoMusic,
                        materialActions = gifWorkspaceState.materialActions,
                        gifFrameIndex = imageToVideoPreviewFrameIndex,
                        gifFrameDurationMillis = imageToVideoPreviewFrameDurationMillis,
                        gifTotalFrameCount = imageToVideoPreviewTotalFrameCount,
                        videoActions = gifWorkspaceState.videoActions,
                        ratioCropResult = cropSession.currentCropState,
                        onCropResultChange = { cropState ->
                            cropSession.applyPreviewCropState(
                                sources = cropSession.currentSourceFiles,
                                currentFiles = cropSession.currentFiles,
                                cropState = cropState
                            )
                        }
                    )
                } else {
                    ImageWorkbenchPreviewPane(
                        selectedFile = context.selectedFile,
                        previewListItem = context.previewListItem,
                        selectedIndex = context.selectedIndex,
                        totalCount = context.files.size,
                        fileOutputState = context.fileOutputState,
                        cropContent = if (cropFrameVisible) {
                            {
                                ImageWorkbenchCropFrameContent(
                                    entries = cropSession.currentFiles.map { file ->
                                        ImageWorkbenchCropEntry(
                                            originalFile = cropSession.resolveSourceFile(file),
                                            cropFile = file,
                                            transformState = cropSession.cropStateFor(file)
                                        )
                                    },
                                    selectedIndex = context.selectedIndex,
                                    currentScale = currentPreviewScale,
                                    fitMode = if (batchCropWorkspace) {
                                        // The batch workspace shows crops in Preview mode; a
                                        // single image is shown in Adjust mode.
                                        ImageWorkbenchCropViewMode.Preview
                                    } else {
                                        ImageWorkbenchCropViewMode.Adjust
                                    },
                                    showControls = cropFrameVisible,
                                    rotationControl = null,
                                    onCurrentScaleChange = previewZoomState::onCurrentScaleChange,
                                    resetToken = previewZoomState.resetToken,
                                    onEntroCrop = cropSession::applyCropState,
                                    onApplyAll = cropSession::applyEntroCropToAll,
                                    onRotateRequested = cropSession::rotateCurrentFileCrop,
                                    singleTitle = sheetCropTitle,
                                    onCommitCrop = { file, onResult ->
                                        launchCropCommit(file, false, onResult)
                                    },
                                    onCommitAllCrop = null
                                )
                            }
                        } else {
                            null
                        },
                        cropMode = cropFrameVisible,
                        cropScale = currentPreviewScale,
                        onCropScaleChange = previewZoomState::onCurrentScaleChange,
                        customCanvas = cropFrameVisible || (
                            customCanvasActive &&
                            (
                                (workspaceBehavior.canvasRole != ImageWorkbenchCanvasRole.Print) ||
                                paperToolbarMode
                                )
                            ),
                        isLoading = context.isPreviewLoading,
                        isBusy = context.isBusy,
                        isPaused = context.isPaused,
                        cyclePreviewEnabled = context.cyclePreviewEnabled,
                        selectionEnabled = context.selectionEnabled,
                        headerCenterContent = if (
                            imageToVideoPreviewEnabled &&
                            !imageToVideoPreviewVisible &&
                            !printImageFocused &&
                            ((context.selectedIndex + 1) in actions.gifPhotoIndexes)
                        ) {
                            {
                                ImageWorkbenchShotDurationControls(
                                    durationMs = imageToVideoPreviewFrameDurationMillis,
                                    onDurationChange = { durationMs ->
                                        actions.onGifShotDurationPreview(durationMs)
                                    },
                                    onDurationChangeFinished = {
                                        actions.onGifShotDurationCommit(
                                            context.selectedFile,
                                            imageToVideoPreviewFrameDurationMillis
                                        )
                                    },
                                    stepMs = gifPreviewConfig.quickAdjustStepMillis,
                                    enabled = !isWorkspaceInputBlocked,
                                    compact = true,
                                    title = "选中照片时长",
                                    modifier = Modifier.widthIn(max = 520.dp)
                                )
                            }
                        } else {
                            null
                        },
                        imageContentScale = ContentScale.Fit,
                        hoverSource = canvasHoverSource,
                        overlayHintText = if (batchCropWorkspace) "点击单张执行截取；直接修改每张裁剪框" else null,
                        onCropCommitted = { file, onResult ->
                            launchCropCommit(file, false, onResult)
                        },
                        actionBar = if (showsCanvasToolbar) {
                            {
                                Row(
                                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                                    horizontalArrangement = Arrangement.Center,
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    ImageWorkbenchCanvasToolbar(
                                        context = context,
                                        actions = actions,
                                        runEnabled = toolbarEnabled,
                                        definition = definition,
                                        featureState = featureState,
                                        rotationControl = workspaceRotationControl,
                                        workspaceBehavior = workspaceBehavior,
                                        cropTransformActionsVisible = canCropTransformPreview,
                                        paperCanvasMode = paperToolbarMode,
                                        photoSheetActionMode = photoSheetLayoutMode,
                                        singleImagePrintMode = printCropVisible,
                                        batchImageCropEnabled = cropToolVisible,
                                        cropToggleVisible = supportsCropToggle,
                                        directCropToolsVisible = directCropToolsVisible,
                                        paperOrientationToggleVisible = paperOrientationToggleVisible,
                                        stitchDirectionVisible = imageStitchDirectionVisible,
                                        stitchDirection = imageStitchDirection,
                                        cropFrameVisible = cropFrameVisible,
                                        canFinishCrop = canCropFrame,
                                        cropCommitEnabled = canFinishCrop,
                                        ratioCropTitle = sheetCropTitle,
                                        photoSheetBindActions = definition.workspaceBehavior.canvasRole == ImageWorkbenchCanvasRole.PhotoSheet,
                                        gifFitModeControl = imageToVideoPreviewEnabled,
                                        gifTotalFrameCount = imageToVideoPreviewTotalFrameCount,
                                        gifFrameIndex = imageToVideoPreviewFrameIndex,
                                        gifFrameDurationMillis = imageToVideoPreviewFrameDurationMillis,
                                        batchCropPreviewEnabled = batchCropWorkspace,
                                        batchCropActive = cropFrameRequested.value,
                                        commitInFlight = cropCommitPending.value,
                                        onCommitCurrentCrop = if (canCropFrame) {
                                            {
                                                // With no selection the action does nothing. The
                                                // result callback is ignored.
                                                val file = context.selectedFile
                                                if (file != null) {
                                                    launchCropCommit(
                                                        cropSession = cropSession,
                                                        scope = cropCommitScope,
                                                        cropCommitPending = cropCommitPending,
                                                        zoomState = previewZoomState,
                                                        messageHost = messageHost,
                                                        currentSelectedFile = selectedFileState,
                                                        file = file,
                                                        commit = false,
                                                        onResult = { }
                                                    )
                                                }
                                            }
                                        } else {
                                            null
                                        },
                                        onCommitAllCrop = if (canCropFrame) {
                                            {
                                                // Passes commit = true for the focused file. As
                                                // above, nothing happens without a selection.
                                                val focusedFile = context.selectedFile
                                                if (focusedFile != null) {
                                                    launchCropCommit(
                                                        cropSession = cropSession,
                                                        scope = cropCommitScope,
                                                        cropCommitPending = cropCommitPending,
                                                        zoomState = previewZoomState,
                                                        messageHost = messageHost,
                                                        currentSelectedFile = selectedFileState,
                                                        file = focusedFile,
                                                        commit = true,
                                                        onResult = { _ -> }
                                                    )
                                                }
                                            }
                                        } else {
                                            null
                                        }
                                    )
                                }
                            }
                        } else {
                            null
                        }
                    )
                }

                // Overlays the empty state only when idle and no files are visible. Adding is
                // offered only when source files exist.
                if (!context.isBusy && context.visibleFiles.isEmpty()) {
                    ImageWorkbenchEmptyState(
                        canAdd = hasSourceFiles,
                        onAddClick = actions.onAddFiles,
                        modifier = Modifier.align(Alignment.Center).padding(24.dp)
                    )
                }
            }

            // The file strip is shown only for the normal preview. An active custom canvas takes
            // the whole column.
            if (!customCanvasActive) {
                ImageWorkbenchFileStrip(
                    context = context,
                    actions = actions,
                    addEnabled = !isWorkspaceInputBlocked,
                    colors = colors,
                    onRequestRemoveFile = onRequestRemoveFile
                )
            }
        }
    }
}

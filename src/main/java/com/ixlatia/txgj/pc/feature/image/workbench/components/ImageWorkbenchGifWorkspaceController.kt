/*
 * Builds the GIF workspace's controller on every composition from the workbench context, the
 * feature session's stored values and a `GifWorkspaceState` that is remembered per feature code.
 * Side effects run in `LaunchedEffect` blocks: copying the canvas size into the output size,
 * keeping the preview frame and the selected track in step with the source list, consuming
 * one-shot transient commands, showing or hiding the crop frame, and driving a timed playback
 * loop. User actions come back through the controller's lambdas into the state object. Ending a
 * material edit always goes through the shared `clearMaterialActivation` helper, which also hides
 * the crop frame.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.image.GifMakerParameters
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureValueSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedVideoFile
import java.io.File
import kotlinx.coroutines.delay

/**
 * Snapshot of one composition's derived values. Its callbacks capture that composition's locals,
 * such as the selected index and visibility, so an instance kept across recompositions acts on old
 * values.
 */
internal data class ImageWorkbenchGifWorkspaceController(
    val visible: Boolean,
    val enabled: Boolean,
    val playing: Boolean,
    val frameIndex: Int,
    private val previewFile: File?,
    val frameDurationMillis: Long,
    val totalFrameCount: Int,
    val canvasPreviewFile: File?,
    val canvasSize: IntSize,
    val canvasBackgroundColor: Color,
    val fitMode: String,
    val text: String,
    val textPosition: String,
    val materialActive: Boolean,
    val materialSecondaryActive: Boolean,
    val materialEditMode: ImageWorkbenchGifMaterialEditMode?,
    val selectedVideo: Boolean,
    val materialCanMovePrevious: Boolean,
    val materialCanMoveNext: Boolean,
    private val onClearMaterialActivation: () -> Unit,
    private val onTogglePreview: () -> Unit,
    private val onSelectPreviewFrame: (Int) -> Unit,
    private val onEnterMaterialEditMode: (ImageWorkbenchGifMaterialEditMode) -> Unit,
    private val onMoveMaterial: (Int) -> Unit,
    private val onCompleteMaterialEdit: () -> Unit,
    private val onCancelMaterialEdit: () -> Unit
) {
    fun clearMaterialActivation() = onClearMaterialActivation()
    fun togglePreview() = onTogglePreview()
    fun selectPreviewFrame(index: Int) = onSelectPreviewFrame(index)
    fun enterMaterialEditMode(mode: ImageWorkbenchGifMaterialEditMode) = onEnterMaterialEditMode(mode)
    /**
     * The offset is added to the selected index, so -1 targets the file just before the active
     * one.
     */
    fun moveMaterialPrevious() = onMoveMaterial(-1)
    fun moveMaterialNext() = onMoveMaterial(1)
    fun completeMaterialEdit() = onCompleteMaterialEdit()
    fun cancelMaterialEdit() = onCancelMaterialEdit()
}

@Composable
internal fun rememberImageWorkbenchGifWorkspaceController(
    featureCode: String,
    visible: Boolean,
    context: ImageWorkbenchContext,
    featureState: ImageFeatureSession,
    actions: ImageWorkbenchActions,
    cropSession: ImageWorkbenchCropSession,
    fallbackBackgroundColor: Color,
    onCropFrameVisibleChange: (Boolean) -> Unit,
    onCommitCrop: (File, Boolean, (Boolean) -> Unit) -> Unit,
    onResetCropper: () -> Unit
): ImageWorkbenchGifWorkspaceController {
    // The state is keyed on `featureCode`, so switching to another feature starts from a fresh
    // state.
    val state = remember(featureCode) { GifWorkspaceState() }
    // With zero or one source file this is false, so the playback loop below never runs.
    val enabled = visible && context.sourceFiles.size > 1
    val frame = state.frameIndex(context.sourceFiles, visible)
    val previewFile = context.sourceFiles.getOrNull(frame)
    val duration = featureState.gifPreviewFrameDurationMillis()
    val playbackMode = featureState.gifPreviewPlaybackMode()
    val totalFrames = GifMakerParameters.playbackFrameCount(context.sourceFiles.size, playbackMode)
    // When the session does not hold values, the defaults below apply, and the output-size update
    // and the transient-command cleanup are skipped.
    val values = featureState as? ImageFeatureValueSession
    // A transient value used as a one-shot command, which the effect at the playback shortcut
    // consumes and removes.
    val playbackShortcut = values?.transientValue("gifKeyboardToggleCommand")
    val aspectId = values?.selectedValue("selectedAspectId") ?: "source"
    val canvasBackground = values?.textValue("backgroundColorHex").toGifCanvasBackgroundColor(fallbackBackgroundColor)
    val fitMode = values?.selectedValue("fitMode") ?: "contain"
    val text = values?.textValue("gifText") ?: ""
    val textPosition = values?.selectedValue("gifTextPosition") ?: "none"
    val sourceSize = rememberGifSourceMaxSize(context.sourceFiles, visible)
    val canvasSize = featureState.gifCanvasSize(context, sourceSize)
    val selectedFile = state.activeFile(context.sourceFiles)
    // This is -1 when there is no active file, which makes both move flags below false.
    val selectedIndex = selectedFile?.let { context.sourceFiles.indexOfWorkbenchFile(it) } ?: -1
    val materialActive = visible && selectedFile != null
    val materialSecondaryEditing = materialActive && state.materialEditMode != null
    val selectedFileIsVideo = visible && materialActive && selectedFile.isSupportedVideoFile()
    // While a video material is in a secondary edit mode, the canvas shows that video instead of
    // the current preview frame.
    val canvasPreviewFile = if (materialSecondaryEditing && selectedFileIsVideo) selectedFile else previewFile
    val toolbarMode = values?.transientValue("gifToolbarMode")

    // Unless the aspect is "custom", the output fields follow the computed canvas. For example, a
    // 640x480 canvas writes "640" and "480".
    LaunchedEffect(visible, aspectId, canvasSize) {
        if (visible && values != null && aspectId != "custom") {
            values.updateTextValue("outputWidth", canvasSize.width.toString())
            values.updateTextValue("outputHeight", canvasSize.height.toString())
        }
    }

    LaunchedEffect(enabled, context.sourceFiles) {
        state.synchronizePreview(enabled, context.sourceFiles)
    }

    LaunchedEffect(visible, context.selectedFile, context.sourceFiles) {
        if (visible) context.selectedFile?.let { state.selectTrackFile(it, context.sourceFiles) }
    }

    // The command is removed even when it is ignored, so it cannot fire later. Removal sets the
    // key to null, which relaunches this effect with nothing to do, so the next command can
    // trigger again.
    LaunchedEffect(playbackShortcut) {
        if (playbackShortcut != null) {
            if (visible && enabled) state.togglePreview(enabled)
            values?.removeTransientValue("gifKeyboardToggleCommand")
        }
    }

    LaunchedEffect(visible, selectedFile, context.sourceFiles) {
        if (visible && selectedFile == null) {
            state.clearMissingActiveFile()
            onCropFrameVisibleChange(false)
        }
    }

    // Switching the toolbar to the timeline ends any material activation, then consumes the
    // command the same way.
    LaunchedEffect(toolbarMode) {
        if (toolbarMode == "timeline") {
            clearMaterialActivation(visible, state, onCropFrameVisibleChange)
            values?.removeTransientValue("gifToolbarMode")
        }
    }

    // The crop frame is shown only for ImageAdjust on a still image, because video materials never
    // get a crop frame.
    LaunchedEffect(selectedFileIsVideo, materialActive, state.materialEditMode) {
        if (visible) {
            onCropFrameVisibleChange(
                materialActive &&
                        state.materialEditMode == ImageWorkbenchGifMaterialEditMode.ImageAdjust &&
                        !selectedFileIsVideo
            )
        }
    }

    // Any change to a key cancels and restarts the loop. Each pass waits one frame duration before
    // advancing. For example, with 100 ms and three files the frame moves every 100 ms. If the
    // list has dropped below two files, playback stops instead.
    LaunchedEffect(state.playing, enabled, duration, playbackMode, context.sourceFiles) {
        while (state.playing && enabled) {
            delay(duration)
            if (context.sourceFiles.size > 1) {
                state.advancePreview(
                    frameCount = context.sourceFiles.size,
                    playbackMode = playbackMode,
                )
            } else {
                state.stopPreview()
                break
            }
        }
    }

    return ImageWorkbenchGifWorkspaceController(
        visible = visible,
        enabled = enabled,
        playing = state.playing,
        frameIndex = frame,
        previewFile = previewFile,
        frameDurationMillis = duration,
        totalFrameCount = totalFrames,
        canvasPreviewFile = canvasPreviewFile,
        canvasSize = canvasSize,
        canvasBackgroundColor = canvasBackground,
        fitMode = fitMode,
        text = text,
        textPosition = textPosition,
        materialActive = materialActive,
        materialSecondaryActive = materialSecondaryEditing,
        materialEditMode = state.materialEditMode,
        selectedVideo = selectedFileIsVideo,
        materialCanMovePrevious = selectedIndex > 0,
        materialCanMoveNext = selectedIndex in 0 until context.sourceFiles.lastIndex,
        onClearMaterialActivation = { clearMaterialActivation(visible, state, onCropFrameVisibleChange) },
        onTogglePreview = { state.togglePreview(enabled) },
        onSelectPreviewFrame = { state.selectPreviewFrame(it, context.sourceFiles) },
        onEnterMaterialEditMode = { mode ->
            if (visible && selectedFile != null) {
                // Edit modes are entered only while a material is active and the workspace is
                // visible.
                state.enterMaterialEditMode(mode)
                // This mirrors the crop-frame rule of the effect above so the frame appears at
                // once rather than after recomposition.
                onCropFrameVisibleChange(mode == ImageWorkbenchGifMaterialEditMode.ImageAdjust && !selectedFileIsVideo)
            }
        },
        onMoveMaterial = { offset ->
            selectedFile?.let { moving ->
                val target = selectedIndex + offset
                // An out-of-range target gives null, so moving past either end does nothing.
                context.sourceFiles.getOrNull(target)?.let { other ->
                    actions.onSwapFiles(moving, other)
                    // After the swap, the active selection is moved to the target so it follows
                    // the file that moved.
                    state.moveActiveFileTo(target, context.sourceFiles)
                }
            }
        },
        onCompleteMaterialEdit = {
            val selected = context.selectedFile
            if (state.materialEditMode == ImageWorkbenchGifMaterialEditMode.ImageAdjust && selected != null) {
                // The crop commit reports its result through a callback. The edit is left only
                // when the commit succeeded; on failure the user stays in ImageAdjust.
                onCommitCrop(selected, true) { committed ->
                    if (committed) clearMaterialActivation(visible, state, onCropFrameVisibleChange)
                }
            } else {
                // Modes other than ImageAdjust have nothing to commit, so completing the edit
                // simply leaves it.
                clearMaterialActivation(visible, state, onCropFrameVisibleChange)
            }
        },
        onCancelMaterialEdit = {
            if (state.materialEditMode == ImageWorkbenchGifMaterialEditMode.ImageAdjust) {
                // Cancelling ImageAdjust resets the crop session for the selected file and the
                // cropper before leaving, so uncommitted crop changes are dropped.
                cropSession.reset(context.selectedFile)
                onResetCropper()
            }
            clearMaterialActivation(visible, state, onCropFrameVisibleChange)
        },
    )
}

/**
 * Shared by the controller's callbacks and the toolbar effect. It does nothing while the workspace
 * is hidden, which leaves both the state and the crop frame untouched.
 */
private fun clearMaterialActivation(
    visible: Boolean,
    state: GifWorkspaceState,
    onCropFrameVisibleChange: (Boolean) -> Unit
) {
    if (!visible) return
    state.clearMaterialActivation()
    onCropFrameVisibleChange(false)
}

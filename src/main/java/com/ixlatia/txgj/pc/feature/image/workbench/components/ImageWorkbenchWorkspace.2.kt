package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
 * Runs at most one crop commit at a time. onFinished gets false after a failed or cancelled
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
    // A call made while a commit is running returns at once, and its onFinished is never called.
    if (cropCommitPending.readCropCommitPending()) return
    cropCommitPending.writeCropCommitPending(true)
    // Captured before launching so the finally block can tell whether the crop frame changed
    // during the commit.
    val requestedFrameSpec = cropSession.cropFrameSpec
    coroutineScope.launch {
        var succeeded = true
        try {
            // A clean crop that already has a committed bitmap needs no new commit.
            val skipCommit = !cropSession.isCropDirty(file) && cropSession.committedCropBitmap(file) != null
            if (!skipCommit) {
                cropSession.commitCroppedBitmap(file)
                // The viewport is reset only after a real commit. A skipped commit keeps the
                // current zoom.
                if (resetViewport) {
                    zoomState.resetCropper()
                }
            }
        } catch (error: Exception) {
            succeeded = false
            // Cancellation is rethrown, not shown as an error, but the finally block still clears
            // the flag and may report false.
            error.rethrowIfCancellation()
            messageHost.showMessage("裁剪预览失败，请重试", AppMessageType.Error)
        } finally {
            // Cleared on every path so a failed or cancelled commit cannot block later ones.
            cropCommitPending.writeCropCommitPending(false)
            // Only report back when the selection and frame have not changed meanwhile.
            if (currentSelectedFile.readCurrentSelectedFile() == file && cropSession.cropFrameSpec == requestedFrameSpec) {
                onFinished(succeeded)
            }
        }
    }
}

private fun clearPrintableImageFocus(
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
) {
    if (workspaceBehavior.supportsPrintableImageFocus) {
        definition.clearWorkspaceImageFocus(featureState)
    }
}

package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInFull
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.ImageBitmap
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchAdaptiveCrop
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchFeatureDefinition
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import java.io.File
import kotlinx.coroutines.CoroutineScope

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
    // The bounded source cache is switched on at every update while global crop is enabled, before
    // the enabled flag is decided.
    if (isGlobalCropEnabled) {
        cropSession.enableBoundedSourceCache()
    }
    // With adaptive crop, a visible frame alone never enables cropping. It takes a required crop,
    // an explicit request or batch preview.
    val enabled = if (workspaceBehavior.adaptiveCrop != ImageWorkbenchAdaptiveCrop.None) {
        cropRequired || cropFrameRequested.value || cropSession.isBatchPreviewEnabled
    } else if (cropRequired) {
        true
    } else if (showsGifFramePreview) {
        // In GIF frame preview, a visible frame enables cropping only while secondary material is
        // active on a selection that is not a GIF video. Otherwise it takes a committed crop.
        cropSession.hasAnyCommittedCrop() || (gifMaterialSecondaryActive && !selectedIsGifVideo && cropFrameVisible)
    } else {
        cropFrameVisible || cropSession.isBatchPreviewEnabled || cropSession.hasAnyCommittedCrop()
    }
    cropSession.setCropEnabled(enabled)
}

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
    IconButton(
        onClick = {
            selectedFile?.let {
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

private fun onCropFrameToggle(
    isGlobalCropEnabled: Boolean,
    cropSession: ImageWorkbenchCropSession,
    cropFrameVisible: Boolean,
    cropFrameRequested: MutableState<Boolean>
) {
    // Adjusting begins only under global crop, but the request flag is toggled either way.
    if (isGlobalCropEnabled) {
        cropSession.beginAdjusting()
    }
    // The new request is the opposite of what is visible now, not of the previous request. A frame
    // shown for another reason is hidden by one toggle.
    cropFrameRequested.value = !cropFrameVisible
}

private fun onCropCommitResult(
    cropFrameRequested: MutableState<Boolean>,
    workspaceBehavior: ImageWorkbenchWorkspaceBehavior,
    definition: ImageWorkbenchFeatureDefinition,
    featureState: ImageFeatureSession,
    success: Boolean
) {
    // On a failed commit the request flag stays set, so the crop frame remains for another
    // attempt.
    if (!success) return
    cropFrameRequested.value = false
    clearPrintableImageFocus(workspaceBehavior, definition, featureState)
}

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
    // Without a selected file in the context, nothing is launched and the request flag is left
    // unchanged.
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

/*
 * Defines the contract a workbench feature implements to supply its inspector panel and,
 * optionally, its own workspace canvas, overlay, image focus, rotation and paper controls. Only
 * Inspector must be implemented; every other member has a default where composables render
 * nothing, predicates return false or null, and mutators do nothing. A delegate therefore
 * overrides just the capabilities it supports.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.io.File

interface WorkspaceDelegate {
    @Composable
    fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    )

    @Composable
    fun ActionPreview(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        modifier: Modifier
    ) = Unit

    fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean
    ): Boolean = false

    @Composable
    fun WorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        canvasScale: Float,
        onCanvasScaleChange: (Float) -> Unit,
        modifier: Modifier
    ) = Unit

    @Composable
    fun WorkspaceOverlay(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        cropFrameVisible: Boolean,
        viewportScale: Float,
        modifier: Modifier
    ) = Unit

    /**
     * Unlike the other predicates, this default reads the context, so a delegate without its own
     * focus model reports focus whenever the workbench has a selected image.
     */
    fun hasFocusedWorkspaceImage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): Boolean = context.hasSelectedImage

    fun focusWorkspaceImage(
        state: ImageFeatureSession,
        file: File
    ) = Unit

    fun clearWorkspaceImageFocus(
        state: ImageFeatureSession
    ) = Unit

    fun requiresAdaptiveCrop(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): Boolean = false

    /**
     * A null result means no rotation control is offered; updateWorkspaceRotation is also a no-op
     * unless overridden.
     */
    fun workspaceRotationControl(
        state: ImageFeatureSession
    ): ImageWorkbenchRotationControl? = null

    fun updateWorkspaceRotation(
        state: ImageFeatureSession,
        degrees: Float
    ) = Unit

    fun resetWorkspaceImage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ) = Unit

    fun rotateWorkspacePaperLeft(
        state: ImageFeatureSession
    ) = Unit

    fun rotateWorkspacePaperRight(
        state: ImageFeatureSession
    ) = Unit

    fun toggleWorkspacePaperOrientation(
        state: ImageFeatureSession
    ) = Unit

    fun resetWorkspacePaper(
        state: ImageFeatureSession
    ) = Unit

    /**
     * The default ignores the state and returns a fixed label, so it will not follow
     * toggleWorkspacePaperOrientation unless both are overridden.
     */
    fun workspacePaperOrientationToggleText(
        state: ImageFeatureSession
    ): String = "横向"
}

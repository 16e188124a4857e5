/*
 * Defines the modify-pixel feature: an image-only export with an adaptive-crop workspace and no
 * declared form sections. Each override first turns the generic session into the preset session,
 * then hands the work to that session's helpers. The crop step and the crop frame therefore follow
 * the same target size, which the session reads from its text input, with the aspect ratio locked.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropFrameSpec
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * Unlike the resolution feature, sections is empty and the inspector is not given the spec, so
 * this spec declares no fields of its own.
 */
internal object ModifyPixelImageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.MODIFY_PIXEL,
        primaryActionText = "开始改像素",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.AdaptiveCrop,
        sections = emptyList(),
    ),
) {
    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        val session = state.requirePresetImageFeatureSession()
        // Only the preset session, context and modifier reach the inspector; its inputs live in
        // that session.
        ModifyPixelImageFeatureInspector(state = session, context = context, modifier = modifier)
    }

    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String? {
        val session = state.requirePresetImageFeatureSession()
        return session.modifyPixelValidationMessage(context)
    }

    override fun requiresAdaptiveCrop(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        val session = state.requirePresetImageFeatureSession()
        // Crop is required only when the session's target size needs editing against the selected
        // image's size, so this flag and cropFrameSpec read the same target.
        return session.targetTextSizeNeedsEditing(context.selectedImageSize)
    }

    /**
     * Returns null when targetTextSize gives no size. Otherwise the frame targets that size with
     * aspectLock on.
     */
    override fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchCropFrameSpec? {
        val session = state.requirePresetImageFeatureSession()
        // aspectLock is always true here, for any target size.
        return session.targetTextSize()?.let { size ->
            ImageWorkbenchCropFrameSpec(targetSize = size, aspectLock = true)
        }
    }
}

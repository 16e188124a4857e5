/*
 * Defines the modify-resolution feature: an image-only export with an adaptive-crop workspace and
 * one output section. That section holds number fields for target width, height and DPI, each with
 * an empty default. Each override first turns the generic session into the preset session, then
 * hands the work to that session's helpers. Cropping depends on the target size read from the
 * session's text input, and the crop frame takes that size with the aspect ratio locked.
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
 * The section id and the field keys targetWidth, targetHeight and targetDpi are strings that other
 * code can match, so renaming one breaks that match.
 */
internal object ModifyResolutionImageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.MODIFY_RESOLUTION,
        primaryActionText = "开始改分辨率",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.AdaptiveCrop,
        sections = listOf(
            section(
                "输出设置",
                numberField("targetWidth", "宽度 px", "", "PX"),
                numberField("targetHeight", "高度 px", "", "PX"),
                numberField("targetDpi", "输出 DPI", "", "DPI"),
                id = "modifyResolutionTarget",
            ),
        ),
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
        // Unlike the pixel feature, the spec is passed here so the inspector can show the declared
        // width, height and DPI fields.
        ModifyResolutionImageFeatureInspector(
            spec = spec,
            state = session,
            context = context,
            modifier = modifier,
        )
    }

    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String? {
        val session = state.requirePresetImageFeatureSession()
        // The checks live in the session's modifyResolutionValidationMessage, which also receives
        // the workbench context.
        return session.modifyResolutionValidationMessage(context)
    }

    override fun requiresAdaptiveCrop(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        val session = state.requirePresetImageFeatureSession()
        // Same rule as the pixel feature: crop is required only when the target size needs editing
        // against the selected image's size.
        return session.targetTextSizeNeedsEditing(context.selectedImageSize)
    }

    /**
     * Null when targetTextSize gives no size. Otherwise the frame uses that size with
     * aspectLock on.
     */
    override fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchCropFrameSpec? {
        val session = state.requirePresetImageFeatureSession()
        // No frame is returned when no target size can be read, so cropping then has no fixed
        // target.
        return session.targetTextSize()?.let { size ->
            ImageWorkbenchCropFrameSpec(targetSize = size, aspectLock = true)
        }
    }
}

/*
 * Defines the text-extract image feature, with an export-mode primary action, image-only sources
 * and no crop tool. Inspector and overlay unwrap the generic session into the preset session and
 * pass its editable text and loading flag to text-extract composables. The action stays disabled
 * until recognition ends and the edited text has visible content, and the plan then sends the
 * trimmed text to the engine's TextExtract operation.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessPlan
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * 文字提取：工作区不提供裁切工具，主操作保存识别出的文字。
 */
internal object TextExtractFeatureDefinition : PresetImageFeatureDefinition(
    PresetImageFeatureSpec(
        key = AppFeature.TEXT_EXTRACT,
        primaryActionText = "保存记录",
        primaryActionMode = ImageWorkbenchPrimaryActionMode.Export,
        capabilities = imageEngineExportCapabilities,
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        emptyList(),
    )
) {
    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // Every override here calls requirePresetImageFeatureSession, so this feature works only
        // with the preset session type.
        TextExtractFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    @Composable
    override fun WorkspaceOverlay(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        cropFrameVisible: Boolean,
        viewportScale: Float,
        modifier: Modifier,
    ) {
        // The overlay receives the recognition loading flag, and its reselect control uses the
        // workbench's image selection action.
        TextExtractWorkspaceOverlay(
            context = context,
            viewportScale = viewportScale,
            loading = state.requirePresetImageFeatureSession().textExtractRecognitionLoading(),
            onReselect = actions.onSelectImages,
            modifier = modifier,
        )
    }

    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean {
        val presetSession = state.requirePresetImageFeatureSession()
        // All three conditions must hold; for example, text "  " is blank and disables the action
        // even when the default would enable it.
        return defaultEnabled &&
            presetSession.textExtractEditableText().isNotBlank() &&
            !presetSession.textExtractRecognitionLoading()
    }

    override fun buildProcessPlan(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchProcessPlan {
        val text = state.requirePresetImageFeatureSession().textExtractEditableText().trim()
        // This check does not rely on primaryActionEnabled; whitespace-only text trims to empty
        // and yields an unsupported plan.
        if (text.isEmpty()) return ImageWorkbenchProcessPlan.UnsupportedPlan("暂无可保存文字")
        // Only the trimmed text varies between calls, while the extension and quality are fixed
        // string values.
        return ImageWorkbenchProcessPlan.CropThenImageEnginePlan(
            operation = ImageFeatureOperation.TextExtract,
            parameters = mapOf(
                "text" to text,
                "extension" to "jpg",
                "quality" to "0.95",
            ),
        )
    }

    /**
     * The engine's reason is kept only when it contains the word for text; any other reason
     * becomes a generic save-failure message.
     */
    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String = reason.takeIf { it.contains("文字", ignoreCase = true) } ?: "文字结果保存失败"

    /**
     * The prefix is constant and ignores both the session and the context.
     */
    override fun resultPreviewCaptionPrefix(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String = "文字提取结果"
}

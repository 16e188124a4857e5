/*
 * Describes the PDF-to-image preset: a local image export spec with a segmented format choice
 * defaulting to jpg and a long-edge pixel field defaulting to 2400 (minimum 800, maximum 4200,
 * wheel step 100). Checking funnels through validationMessage, which delegates to the preset
 * session's pdfToImageValidationError. Both primaryActionEnabled and onPrimaryActionClick read
 * that result, so while it is non-null the button is disabled and any click is consumed. The
 * custom canvas replaces the default workspace only once the context reports PDF source files.
 * Failure reasons get a prefix chosen by keyword.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * The spec passed to the superclass fixes the feature key, uses pdfSourcePolicy and sets quiet
 * preview workspace behavior.
 */
internal object PdfToImageFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        key = AppFeature.PDF_TO_IMAGE,
        primaryActionText = "开始转图片",
        sourcePolicy = pdfSourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.QuietPreview,
        sections = listOf(
            section(
                "导出",
                options(
                    id = "pdfToImageFormat",
                    values = *pdfToImageFormatOptions.toTypedArray(),
                    defaultId = "jpg",
                    style = PresetOptionStyle.Segmented,
                ),
                numberField("pdfLongEdgePx", "清晰度（长边）", "2400", "px", minValue = 800.0, maxValue = 4200.0, wheelStep = 100.0),
            ),
        ),
    ),
) {

    /**
     * Processing can start without a login check.
     */
    override val requiresLoginBeforeProcessing: Boolean = false

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // The generic session is narrowed with requirePresetImageFeatureSession before it is
        // handed to the inspector.
        PdfToImageFeatureInspector(state.requirePresetImageFeatureSession(), context = context, modifier = modifier)
    }

    /**
     * Returns true once at least one PDF source file is present. With an empty list, the standard
     * workspace is kept.
     */
    override fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean,
    ): Boolean = context.pdfToImageSourceFiles().isNotEmpty()

    @Composable
    override fun WorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        canvasScale: Float,
        onCanvasScaleChange: (Float) -> Unit,
        modifier: Modifier,
    ) {
        PdfToImageWorkspaceCanvas(context = context, canvasScale = canvasScale, modifier = modifier)
    }

    /**
     * defaultEnabled is ignored. The action is enabled only when nothing is executing and
     * validation yields no message.
     */
    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean = !context.isExecuting && validationMessage(state, context) == null

    // Consumes the click while the current input is still invalid.
    override fun onPrimaryActionClick(state: ImageFeatureSession, context: ImageWorkbenchContext): Boolean =
        validationMessage(state, context) != null

    /**
     * Returns null when the input is valid. The enable and click checks both depend on this
     * result.
     */
    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? =
        state.requirePresetImageFeatureSession().pdfToImageValidationError(context)

    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String = when {
        // Order matters: a reason containing both 页面 and PDF matches this branch first and is
        // returned without a prefix.
        reason.contains("页面", ignoreCase = true) -> reason
        reason.contains("PDF", ignoreCase = true) -> "读取 PDF 失败：$reason"
        else -> "生成预览失败：$reason"
    }
}

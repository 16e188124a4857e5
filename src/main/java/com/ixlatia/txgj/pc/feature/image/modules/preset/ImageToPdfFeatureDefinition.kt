/*
 * Sets up the image-to-PDF preset on top of the print-layout base. Its spec declares one "PDF"
 * section with paper orientation, fit mode and page margin inputs. The overrides send the
 * inspector, validation and the workspace canvas to image-to-PDF helpers. Each of them gets the
 * same preset session from `requirePresetImageFeatureSession`, so options set in the inspector and
 * the canvas act on shared state. Processing does not require login. Failure reasons get a PDF
 * prefix unless they are already a count message.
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
 * The primary button reads "生成预览". The defaults are PORTRAIT orientation, "contain" fit and a 10
 * mm margin. The margin field allows 0 to 30 and steps by 1 per wheel notch.
 */
internal object ImageToPdfFeatureDefinition : PrintLayoutPresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.IMAGE_TO_PDF,
        primaryActionText = "生成预览",
        sourcePolicy = imageToPdfSourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.ImageToPdf,
        sections = listOf(
            section(
                "PDF",
                options(
                    id = "printOrientation",
                    values = *imageToPdfPaperOptions.toTypedArray(),
                    defaultId = "PORTRAIT",
                    style = PresetOptionStyle.Segmented,
                ),
                options(
                    id = "pdfFitMode",
                    values = *imageToPdfFitOptions.toTypedArray(),
                    defaultId = "contain",
                    style = PresetOptionStyle.Segmented,
                ),
                numberField(
                    id = "pdfMarginMm",
                    label = "页面边距",
                    defaultValue = "10",
                    suffix = "mm",
                    minValue = 0.0,
                    maxValue = 30.0,
                    wheelStep = 1.0,
                ),
            ),
        ),
    ),
) {
    /**
     * Setting this to false lets processing start without a login.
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
        ImageToPdfFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? {
        // Returns the helper's message as is, including null.
        return state.requirePresetImageFeatureSession().imageToPdfValidationError(context)
    }

    override fun processFailureMessage(state: ImageFeatureSession, context: ImageWorkbenchContext, reason: String): String {
        // Reasons containing "至少" pass through unchanged. Any other reason is prefixed, e.g. "disk
        // full" becomes "PDF生成失败：disk full".
        return if (reason.contains("至少", ignoreCase = true)) reason else "PDF生成失败：$reason"
    }

    override fun usesCustomWorkspaceCanvas(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropFrameVisible: Boolean,
    ): Boolean {
        // This returns false when there are no sources. It also returns false when a print item is
        // focused and the crop frame is visible. Otherwise it returns true, e.g. with sources
        // present and no focused item, whatever the crop frame does.
        return context.availableSourceFiles.isNotEmpty() && (state.requirePresetImageFeatureSession().focusedPrintItemPath() == null || !cropFrameVisible)
    }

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
        // The workbench canvas scale and its change callback become the paper zoom, so zooming the
        // workbench zooms the page preview.
        ImageToPdfWorkspaceCanvas(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            cropSession = cropSession,
            actions = actions,
            paperZoom = canvasScale,
            onPaperZoomChange = onCanvasScaleChange,
            modifier = modifier,
        )
    }
}

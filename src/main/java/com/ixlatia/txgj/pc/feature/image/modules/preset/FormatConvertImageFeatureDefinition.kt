/*
 * Sets up the format-conversion image feature as a preset with an image-only source, no crop tool
 * and one grid of target-format options that defaults to PNG. Its inspector, validation and
 * failure text all go through the preset session helpers, and the result is saved straight after
 * processing.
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
 * The format options are spread as varargs, so the picked id is stored under selectedTargetFormat
 * and shown two columns wide.
 */
internal object FormatConvertImageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.FORMAT_CONVERT,
        primaryActionText = "保存图片",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = listOf(
            section("输出格式", options("selectedTargetFormat", *formatConvertOptions.toTypedArray(), defaultId = "PNG", columns = 2, style = PresetOptionStyle.Grid))
        )
    )
) {
    /**
     * When set, processing is followed at once by a save, and the message below names a failure of
     * that save.
     */
    override val savesDirectlyAfterProcessing: Boolean = true
    override val directSaveFailureMessage: String = "保存格式转换图片失败"

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        // The crop session and actions are not passed on, matching the NoCropTool workspace.
        FormatConvertImageFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    /**
     * The generic session is narrowed first, and the format-convert check then reads the workbench
     * context.
     */
    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? =
        state.requirePresetImageFeatureSession().formatConvertValidationMessage(context)

    override fun processFailureMessage(state: ImageFeatureSession, context: ImageWorkbenchContext, reason: String): String =
        state.requirePresetImageFeatureSession().formatConvertFailureMessage(reason)
}

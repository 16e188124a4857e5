/*
 * Sets up the image print preset. It has no option sections, and its primary button opens the
 * system print dialog for the selected file instead of exporting anything. The inspector and the
 * click handler both work on the preset session that `requirePresetImageFeatureSession` returns.
 * The click handler records progress and the final outcome there as text under the
 * `transientValues` key "imagePrintStatus".
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.image.SystemImagePrintOutcome
import com.ixlatia.txgj.image.openSystemImagePrintDialog
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.foundation.image.readPrintCompatibleBufferedImage

/**
 * `nonExportImageCapabilities` and `imageOnlySourcePolicy` keep this feature to image sources with
 * no export step, and the empty sections list means there are no user options.
 */
internal object ImagePrintFeatureDefinition : PresetImageFeatureDefinition(
    spec = PresetImageFeatureSpec(
        key = AppFeature.IMAGE_PRINT,
        primaryActionText = "打印",
        primaryActionMode = ImageWorkbenchPrimaryActionMode.Execute,
        capabilities = nonExportImageCapabilities,
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.Print,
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
        SystemImagePrintInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean {
        // Enabled only while nothing is executing and the selection is an existing regular file;
        // the result depends only on `context`.
        return !context.isExecuting && context.selectedFile?.isFile == true
    }

    override fun onPrimaryActionClick(state: ImageFeatureSession, context: ImageWorkbenchContext): Boolean {
        // With no selection, this returns true without touching the print status.
        val source = context.selectedFile ?: return true
        val presetState = state.requirePresetImageFeatureSession()
        // "OPENING" is written before the read and the dialog, both of which run inside this call.
        presetState.transientValues["imagePrintStatus"] = "OPENING"
        val image = source.readPrintCompatibleBufferedImage()
        // If the file cannot be read, it becomes a `Failed` outcome, so read errors and dialog
        // errors end in the same ERROR status.
        val outcome = if (image == null) {
            SystemImagePrintOutcome.Failed("读取图片失败")
        } else {
            // The job name is the prefix plus the file name, e.g. "图片打印-photo.png".
            openSystemImagePrintDialog(image, "图片打印-${source.name}")
        }
        // The `when` must be exhaustive because it is used as a value. For example, `Failed("x")`
        // is stored as "ERROR:x".
        presetState.transientValues["imagePrintStatus"] = when (outcome) {
            SystemImagePrintOutcome.Completed -> "COMPLETED"
            SystemImagePrintOutcome.Cancelled -> "CANCELLED"
            is SystemImagePrintOutcome.Failed -> "ERROR:${outcome.message}"
        }
        return true
    }
}

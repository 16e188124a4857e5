/*
 * Declares the change-DPI image feature as a local image export that accepts only images and
 * offers no crop tool. It shows one section with a numeric target DPI field and preset options,
 * both defaulting to 300. The result is saved right after processing. The inspector and the
 * validation both work on the preset session taken from the workbench state.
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

internal object ChangeDpiImageFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        AppFeature.CHANGE_DPI,
        "保存图片",
        imageOnlySourcePolicy,
        ImageWorkbenchWorkspaceBehavior.NoCropTool,
        listOf(
            section(
                "目标 DPI",
                numberField("targetDpi", "DPI", "300"),
                options("dpiPreset", *changeDpiPresetOptions.toTypedArray(), defaultId = "300")
            )
        )
    )
) {
    override val savesDirectlyAfterProcessing: Boolean get() = true
    override val directSaveFailureMessage: String get() = "保存 DPI 图片失败"

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier
    ) {
        ChangeDpiImageFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    /**
     * Validation goes to the preset session's change-DPI check, which is given the workbench
     * context.
     */
    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? {
        return state.requirePresetImageFeatureSession().changeDpiValidationMessage(context)
    }
}

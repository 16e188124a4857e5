/*
 * Defines a preset image feature that saves an image under a user-entered name body. Its spec
 * accepts only image sources, hides the crop tool and offers one text field, keyed
 * "filenameCustomName", that starts empty. Processing ends in a direct save, and the inspector and
 * validation both read the same preset session.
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

internal object ChangeFilenameImageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.CHANGE_FILENAME,
        primaryActionText = "保存图片",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = listOf(
            section("目标文件名", textField("filenameCustomName", "名称主体", "")),
        ),
    ),
) {
    /**
     * Turns on saving straight after processing; if that save fails, the message below is
     * reported.
     */
    override val savesDirectlyAfterProcessing: Boolean = true
    override val directSaveFailureMessage: String = "保存重命名图片失败"

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        // Only the preset session, context and modifier reach the inspector; cropSession and
        // actions are not used.
        ChangeFilenameImageFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    /**
     * Unwraps the session the same way as Inspector, so this check sees the values the inspector
     * edits.
     */
    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? =
        state.requirePresetImageFeatureSession().changeFilenameValidationMessage(context)
}

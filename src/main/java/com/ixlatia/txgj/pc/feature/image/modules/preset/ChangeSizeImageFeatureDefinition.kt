/*
 * Declares the change-size image feature as a preset that exports local images only and requires
 * direct cropping in the workspace. The spec has three sections, and the "mode" option picks which
 * size inputs are shown. The inspector, validation and crop frame all read the same preset session
 * through requirePresetImageFeatureSession. A size the user picks therefore drives both the checks
 * and the workspace frame.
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
 * The two size sections use complementary visibleWhen tests on "mode". The common list shows
 * whenever mode is not "custom", including when it is unset. The width, height and DPI fields show
 * only when it is exactly "custom". Exactly one of the two sections is visible at any time.
 */
internal object ChangeSizeImageFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.CHANGE_SIZE,
        primaryActionText = "开始改尺寸",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.RequiredDirectCrop,
        sections = listOf(
            section(
                title = "尺寸模式",
                options(
                    "mode",
                    option("common", "常见尺寸"),
                    option("custom", "自定义尺寸"),
                    defaultId = "common",
                    style = PresetOptionStyle.Segmented,
                ),
            ),
            section(
                title = "常见尺寸",
                options("selectedSize", *changeSizeCommonOptions.toTypedArray(), defaultId = "", columns = 2),
                visibleWhen = { it.selectedValues["mode"] != "custom" },
            ),
            section(
                title = "自定义尺寸",
                numberField("targetWidth", "宽度", "", suffix = "px"),
                numberField("targetHeight", "高度", "", suffix = "px"),
                numberField("dpiText", "DPI", defaultValue = "300"),
                visibleWhen = { it.selectedValues["mode"] == "custom" },
            ),
        ),
    ),
) {
    // Only the preset session, context and modifier reach the change-size inspector; cropSession
    // and actions are not passed on.
    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        ChangeSizeImageFeatureInspector(state.requirePresetImageFeatureSession(), context, modifier)
    }

    // The result comes entirely from the session's change-size check, and context is not
    // consulted.
    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String? = state.requirePresetImageFeatureSession().changeSizeValidationMessage()

    // A frame spec is returned every time despite the nullable return type, and it is built from
    // the session's current target size.
    override fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): ImageWorkbenchCropFrameSpec? =
        ImageWorkbenchCropFrameSpec(state.requirePresetImageFeatureSession().changeSizeTargetSize())
}

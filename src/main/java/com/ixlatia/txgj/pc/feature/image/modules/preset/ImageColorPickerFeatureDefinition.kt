/*
 * Defines the color-picker image tool: a preset feature with a single "copy HEX" action, no export
 * and no crop tool, and a sampling overlay drawn over the workspace. The overlay writes picked
 * colors into the preset session, and every other member reads the HEX entry back from that
 * session. A click copies the HEX text and leaves a success flag in the session's transient
 * values. The next primaryActionFeedback call consumes that flag, so feedback must follow the
 * click it reports on.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchNotice
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchNoticeLevel
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPrimaryActionMode
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior
import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard

internal object ImageColorPickerFeatureDefinition : PresetImageFeatureDefinition(
    spec = PresetImageFeatureSpec(
        key = AppFeature.IMAGE_COLOR_PICKER,
        // 取色模块只有一个复制动作。
        primaryActionText = "复制 HEX",
        primaryActionMode = ImageWorkbenchPrimaryActionMode.Execute,
        capabilities = nonExportImageCapabilities,
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.NoCropTool,
        sections = listOf(
            section("取色结果", infoRows("picked_color", *ImageColorPickerPlaceholderRows.toTypedArray())) {
                /**
                 * The result section appears only once a HEX value is stored, so placeholder rows
                 * are not shown before the first pick.
                 */
                it.imageColorPickerHasResult()
            },
        ),
    ),
) {
    /** 在工作区上叠加像素采样覆盖层。 */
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
        // Only the viewport scale and the context reach the overlay; the crop session, actions and
        // crop-frame flag are not passed on, because this tool has no crop frame.
        ImageColorPickerWorkspaceOverlay(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            viewportScale = viewportScale,
            modifier = modifier,
        )
    }

    /** 颜色模块的主按钮职责是复制取色结果，未取色时必须保持禁用。 */
    override fun primaryActionEnabled(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        defaultEnabled: Boolean,
    ): Boolean {
        // defaultEnabled is ignored: the button needs both a selected image and a stored HEX
        // value, whatever the workbench default would be.
        return context.hasSelectedImage && state.requirePresetImageFeatureSession().imageColorPickerHasResult()
    }

    /** 复制结果只写入瞬时状态。 */
    override fun onPrimaryActionClick(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): Boolean {
        val presetState = state.requirePresetImageFeatureSession()
        // With no HEX value the clipboard is not touched and copied is false; a clipboard call
        // that returns a failure also yields false.
        val copied = presetState.imageColorPickerMainCopyText()?.let { text ->
            copyTextToSystemClipboard(text).isSuccess
        } ?: false
        // The outcome is stored as the text "true" or "false" and the method still returns true
        // either way, so the success or failure reaches the user only through
        // primaryActionFeedback.
        presetState.transientValues["image_color_picker_copy_result"] = copied.toString()
        return true
    }

    /** 读取并移除复制结果标记，生成一次性反馈。 */
    override fun primaryActionFeedback(state: ImageFeatureSession): ImageWorkbenchNotice? {
        val presetState = state.requirePresetImageFeatureSession()
        // Removing the key makes the notice one-shot: a second call, or one with no preceding
        // click, finds nothing, toBooleanStrictOrNull gives null, and the error notice is shown.
        val copied = presetState.transientValues.remove("image_color_picker_copy_result")?.toBooleanStrictOrNull() == true
        return ImageWorkbenchNotice(
            message = if (copied) "已复制" else "复制失败，请重试",
            level = if (copied) ImageWorkbenchNoticeLevel.Success else ImageWorkbenchNoticeLevel.Error,
        )
    }
}

/*
 * Configures the circle-image feature as a required direct crop with an oval outline, with output
 * as either a transparent PNG or a JPG whose area outside the circle is filled with a chosen
 * colour. The outputFormat selection drives several overrides: the crop's outside preview, whether
 * the result preview shows a transparency grid, and the caption prefix. The colour section is
 * visible only when the JPG format is selected. Wherever the colour text is read, missing or blank
 * text falls back to white.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntSize

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.CropOutlineOption
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropFrameSpec
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropOutsidePreview
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

import java.util.Locale

/**
 * The two option ids here must match the string literals compared in the overrides below; any
 * value other than "ColorBackgroundJpg" takes the transparent PNG path.
 */
internal object CircleImageFeatureDefinition : PresetImageFeatureDefinition(
    localImageExportSpec(
        key = AppFeature.CIRCLE_IMAGE,
        primaryActionText = "开始制作",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.RequiredDirectCrop,
        sections = listOf(
            section(
                "输出设置",
                options(
                    "outputFormat",
                    option("TransparentPng", "透明 PNG", "保留圆形外透明区域"),
                    option("ColorBackgroundJpg", "底色 JPG", "圆形外区域填充底色"),
                    defaultId = "TransparentPng",
                ),
            ),
            section(
                "底色设置",
                colorPicker(
                    id = "jpgBackgroundColorHex",
                    label = "自定义颜色",
                    defaultValue = "#FFFFFF",
                    swatches = CircleBackgroundColorSwatches,
                ),
                visibleWhen = { state -> state.selectedValues["outputFormat"] == "ColorBackgroundJpg" },
            ),
        ),
    ),
) {
    // The 1x1 target is paired with resizeToTargetSize = false, so the target gives the oval a
    // square shape rather than a 1x1 output size.
    override fun cropFrameSpec(state: ImageFeatureSession, context: ImageWorkbenchContext): ImageWorkbenchCropFrameSpec =
        ImageWorkbenchCropFrameSpec(
            targetSize = IntSize(1, 1),
            outline = CropOutlineOption.Oval,
            resizeToTargetSize = false,
        )

    override fun cropOutsidePreview(state: ImageFeatureSession, context: ImageWorkbenchContext): ImageWorkbenchCropOutsidePreview {
        val presetState = state.requirePresetImageFeatureSession()
        return if (presetState.selectedValues["outputFormat"] == "ColorBackgroundJpg") {
            // Missing or blank text becomes "#FFFFFF", matching the picker's default; for example,
            // "" gives a white Solid preview.
            val backgroundHex = (presetState.textValues["jpgBackgroundColorHex"] ?: "")
                .ifBlank { "#FFFFFF" }
            ImageWorkbenchCropOutsidePreview.Solid(backgroundHex.toPhotoSheetColor())
        } else {
            ImageWorkbenchCropOutsidePreview.TransparencyGrid
        }
    }

    // Returns true for every value other than the JPG option, including when no format has been
    // selected.
    override fun resultPreviewShowsTransparencyGrid(state: ImageFeatureSession, context: ImageWorkbenchContext): Boolean =
        state.requirePresetImageFeatureSession().selectedValues["outputFormat"] != "ColorBackgroundJpg"

    override fun validationMessage(state: ImageFeatureSession, context: ImageWorkbenchContext): String? =
        state.requirePresetImageFeatureSession().circleImageValidationError()

    // The colour is uppercased with Locale.ROOT so the caption does not depend on the system
    // locale; for example, "#2f80ed" is shown as "#2F80ED".
    override fun resultPreviewCaptionPrefix(state: ImageFeatureSession, context: ImageWorkbenchContext): String {
        val presetState = state.requirePresetImageFeatureSession()
        return if (presetState.selectedValues["outputFormat"] == "ColorBackgroundJpg") {
            val color = (presetState.textValues["jpgBackgroundColorHex"] ?: "")
                .ifBlank { "#FFFFFF" }
                .uppercase(Locale.ROOT)
            "输出 底色 JPG · $color"
        } else {
            "输出 透明 PNG"
        }
    }

    // The reason argument is ignored, so every failure shows the same fixed message.
    override fun processFailureMessage(state: ImageFeatureSession, context: ImageWorkbenchContext, reason: String): String =
        "生成圆形图失败"

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        CircleImageFeatureInspector(
            spec = spec,
            state = state.requirePresetImageFeatureSession(),
            modifier = modifier,
        )
    }
}

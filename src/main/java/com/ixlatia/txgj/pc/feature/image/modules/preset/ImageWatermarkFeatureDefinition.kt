/*
 * Configures the image watermark tool as a preset image feature. The constructor spec declares the
 * watermark controls, and their ids are the keys the session stores values under. Most overrides
 * narrow the generic session with requirePresetImageFeatureSession and pass it to
 * watermark-specific helpers for the inspector, the workspace overlay and validation. Workspace
 * rotation and the rotationDegrees slider share a single slider entry, which is normalised on both
 * read and write. While image mode is active, the session hook also runs a readability check on
 * the chosen watermark image.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageFeatureSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCropSession
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchRotationControl
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchWorkspaceBehavior

/**
 * Control ids such as watermarkMode, text, watermarkImagePath and rotationDegrees are the session
 * keys; workspaceRotationControl and updateWorkspaceRotation index sliderValues["rotationDegrees"]
 * directly, so renaming that slider id breaks workspace rotation.
 */
internal object ImageWatermarkFeatureDefinition : PresetImageFeatureDefinition(
    spec = localImageExportSpec(
        key = AppFeature.IMAGE_WATERMARK,
        primaryActionText = "开始加水印",
        sourcePolicy = imageOnlySourcePolicy,
        workspaceBehavior = ImageWorkbenchWorkspaceBehavior.Watermark,
        sections = listOf(
            section(
                "水印",
                options(
                    "watermarkMode",
                    *imageWatermarkModeOptions.toTypedArray(),
                    defaultId = "text",
                    style = PresetOptionStyle.Segmented,
                ),
                textField(
                    id = "text",
                    label = "水印文字",
                    defaultValue = "",
                    placeholder = "默认水印文字",
                ),
                referenceImage(
                    id = "watermarkImagePath",
                    label = "水印图片",
                    emptyTitle = "选择水印图片",
                    emptyDescription = "支持透明 PNG 或普通图片",
                ),
                colorPicker(
                    id = "textColor",
                    label = "文字颜色",
                    defaultValue = "#FFFFFF",
                    swatches = imageWatermarkColorOptions.map { it.id },
                ),
                slider(
                    "opacityPercent",
                    "透明度",
                    imageWatermarkDefaultOpacityPercent,
                    imageWatermarkOpacityPercentRange,
                    "%",
                    19,
                ),
                slider(
                    "textSizePercent",
                    "字号",
                    imageWatermarkDefaultTextSizePercent,
                    imageWatermarkTextSizePercentRange,
                    "%",
                    20,
                ),
                slider(
                    "imageSizePercent",
                    "水印大小",
                    imageWatermarkDefaultImageSizePercent,
                    imageWatermarkImageSizePercentRange,
                    "%",
                    54,
                ),
                slider(
                    "rotationDegrees",
                    "旋转角度",
                    imageWatermarkDefaultRotationDegrees,
                    imageWatermarkRotationRange,
                    "°",
                    120,
                ),
                slider(
                    "centerXPercent",
                    "水平位置",
                    imageWatermarkDefaultCenterPercent,
                    imageWatermarkCenterPercentRange,
                    "%",
                    100,
                ),
                slider(
                    "centerYPercent",
                    "垂直位置",
                    imageWatermarkDefaultCenterPercent,
                    imageWatermarkCenterPercentRange,
                    "%",
                    100,
                ),
                options(
                    "tiled",
                    *imageWatermarkTileOptions.toTypedArray(),
                    defaultId = "false",
                    style = PresetOptionStyle.Segmented,
                ),
                options(
                    "position",
                    *imageWatermarkPositionOptions.toTypedArray(),
                    defaultId = "center",
                    columns = 3,
                ),
                slider(
                    "tileSpacingPercent",
                    "平铺间距",
                    imageWatermarkDefaultTileSpacingPercent,
                    imageWatermarkTileSpacingPercentRange,
                    "%",
                    16,
                ),
            ),
        ),
    ),
) {

    @Composable
    override fun rememberFeatureSession(context: ImageWorkbenchContext): ImageFeatureSession {
        // Builds the ordinary preset session first and then narrows it to the preset type that the
        // methods below all rely on.
        val state = super.rememberFeatureSession(context).requirePresetImageFeatureSession()
        val settings = state.imageWatermarkSettings()
        // The effect receives the watermark image file only when the mode is "image". In text mode
        // it gets null, so a previously chosen image is not checked while a text watermark is in
        // use.
        ImageWatermarkSourceReadabilityEffect(
            state = state,
            file = settings.imageFile.takeIf { settings.mode == "image" },
        )
        return state
    }

    @Composable
    override fun Inspector(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        cropSession: ImageWorkbenchCropSession,
        actions: ImageWorkbenchActions,
        modifier: Modifier,
    ) {
        ImageWatermarkFeatureInspector(
            state = state.requirePresetImageFeatureSession(),
            context = context,
            modifier = modifier,
        )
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
        // The watermark overlay is composed only while an image is selected; otherwise the overlay
        // slot stays empty.
        if (context.hasSelectedImage) {
            ImageWatermarkWorkspaceOverlay(
                state = state.requirePresetImageFeatureSession(),
                context = context,
                viewportScale = viewportScale,
                modifier = modifier,
            )
        }
    }

    override fun validationMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
    ): String? = state.requirePresetImageFeatureSession().imageWatermarkValidationError(context)

    // Watermark processing does not require signing in first.
    override val requiresLoginBeforeProcessing: Boolean = false

    override fun workspaceRotationControl(state: ImageFeatureSession): ImageWorkbenchRotationControl {
        // Reads the same entry the rotation slider edits and normalises it, so the workspace
        // control and the inspector slider show one value, paired with
        // imageWatermarkRotationRange.
        val rotationDegrees = state.requirePresetImageFeatureSession().sliderValues["rotationDegrees"]
            .normalizedWatermarkRotationDegrees()
        return ImageWorkbenchRotationControl(
            degrees = rotationDegrees,
            range = imageWatermarkRotationRange,
        )
    }

    override fun updateWorkspaceRotation(
        state: ImageFeatureSession,
        degrees: Float,
    ) {
        // Writes into the slider map rather than separate state, so rotating in the workspace
        // moves the rotationDegrees slider too. The value is normalised the same way as on read.
        state.requirePresetImageFeatureSession().sliderValues["rotationDegrees"] =
            degrees.normalizedWatermarkRotationDegrees()
    }

    override fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String,
    ): String {
        // The checks run in order. A reason mentioning encoding (编码) becomes the fixed
        // encoding-failure text, even if it also names the watermark image. A reason naming the
        // watermark image (水印图片 or 水印图) is shown unchanged, so "水印图片读取失败" comes back as is.
        // Anything else, including an empty reason, becomes the generic watermark-failure text.
        return when {
            reason.contains("编码", ignoreCase = true) -> "图片编码失败"
            reason.contains("水印图片", ignoreCase = true) || reason.contains("水印图", ignoreCase = true) -> reason
            else -> "水印生成失败"
        }
    }
}

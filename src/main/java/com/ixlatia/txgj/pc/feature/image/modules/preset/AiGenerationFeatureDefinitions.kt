/*
 * Declares four cloud AI image features as preset definitions. Each one pairs a cloudAiSpec with
 * the ImageWorkbenchCloudAiTaskKind that runs it. The spec carries the feature id, button text,
 * title, description and option sections. The sections hold option groups, color pickers and text
 * fields. Their ids, such as backgroundColor, scale, prompt and aspectRatio, name the settings
 * that the form collects for the task.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind

/**
 * Background replacement is the only feature here that sets a featureDescriptionId and the
 * limitedBatchAiImageSourcePolicy. Its one section lists the color choices with white as the
 * default, then three opaque color pickers and a gradient direction group.
 */
internal val AiChangeBackgroundFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    cloudAiSpec(
        AppFeature.AI_CHANGE_BG,
        "开始换底色",
        "替换背景颜色",
        "识别人像主体并替换背景，适合证件照、人像头像和资料照片。",
        featureDescriptionId = "change_background_intro",
        sourcePolicy = limitedBatchAiImageSourcePolicy,
        sections = listOf(
            section(
                "背景颜色",
                options(
                    "backgroundColor",
                    option("transparent", "透明"),
                    option("white", "白色"),
                    option("blue", "蓝色"),
                    option("red", "红色"),
                    option("custom", "自定义"),
                    option("gradient", "渐变"),
                    defaultId = "white"
                ),
                colorPicker("customColor", "自定义", "#FFFFFF", allowAlpha = false),
                colorPicker("gradientColor1", "起始颜色", "#FFFFFF", allowAlpha = false),
                colorPicker("gradientColor2", "结束颜色", "#4A90E2", allowAlpha = false),
                options(
                    "gradientDirection",
                    *CloudBackgroundGradientDirection.entries.map {
                        // The direction group is built from every CloudBackgroundGradientDirection
                        // entry, using its value as the id and its label as the text. The spread
                        // turns the mapped list into the options vararg, so a new enum entry
                        // becomes a new choice.
                        option(it.value, it.label)
                    }.toTypedArray(),
                    defaultId = "vertical"
                )
            )
        )
    ),
    ImageWorkbenchCloudAiTaskKind.ChangeBackgroundColor
)

/**
 * Quality restore sets no sourcePolicy, so it uses whatever cloudAiSpec defaults to. Its only
 * setting is scale, where 2x is chosen unless the user picks 4x.
 */
internal val QualityRestoreFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    cloudAiSpec(
        AppFeature.FIX_PHOTO,
        "开始修复",
        "提升图片清晰度",
        "增强图片细节并按需放大分辨率，适合低清照片、商品图和打印素材增强。",
        sections = listOf(
            section(
                "修复倍率",
                options(
                    "scale",
                    option("2x", "2x", "标准放大"),
                    option("4x", "4x", "更高分辨率"),
                    defaultId = "2x"
                )
            )
        )
    ),
    ImageWorkbenchCloudAiTaskKind.QualityRestore
)

/**
 * Text-to-image is the only definition that passes an extra positional false to cloudAiSpec. Its
 * aspect ratio choices come straight from TextToImageRequest.supportedAspectRatios, with each
 * ratio string used as both id and label, shown four per row in segmented style.
 */
internal val TextToImageFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    cloudAiSpec(
        AppFeature.TEXT_TO_IMAGE,
        "开始生成",
        "用文字生成图片",
        "根据画面描述生成图片，可选择常用比例，适合创意草图、配图和视觉素材生成。",
        false,
        sections = listOf(
            section(
                "描述图片",
                textField(
                    id = "prompt",
                    label = "描述图片",
                    defaultValue = "",
                    singleLine = false,
                    minLines = 5,
                    maxLines = 8,
                    maxLength = 2000
                )
            ),
            section(
                "比例",
                options(
                    "aspectRatio",
                    *TextToImageRequest.supportedAspectRatios.map { ratio ->
                        option(ratio, ratio)
                    }.toTypedArray(),
                    defaultId = "1:1",
                    columns = 4,
                    style = PresetOptionStyle.Segmented
                )
            )
        )
    ),
    ImageWorkbenchCloudAiTaskKind.TextToImage
)

/**
 * The edit prompt has the same 5 to 8 lines and 2000-character limit as the text-to-image prompt.
 * It also sets a placeholder and a blankErrorText, which the text-to-image prompt does not.
 */
internal val AiImageEditFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    cloudAiSpec(
        AppFeature.AI_IMAGE_EDIT,
        "开始编辑",
        "按描述修改图片",
        "根据文字要求调整图片内容、风格或细节，适合局部优化和创意改图。",
        sections = listOf(
            section(
                "想怎么改",
                textField(
                    id = "prompt",
                    label = "想怎么改",
                    defaultValue = "",
                    placeholder = "写清楚要改哪里、改成什么，例如：把背景换成海边日落，人物保持不变",
                    singleLine = false,
                    minLines = 5,
                    maxLines = 8,
                    maxLength = 2000,
                    blankErrorText = "请输入提示词"
                )
            )
        )
    ),
    ImageWorkbenchCloudAiTaskKind.ImageEdit
)

/*
 * Declares the preset definitions for the cloud AI image features: portrait retouch, semantic and
 * one-click matting, old-photo restore, watermark removal, face, head and outfit swap, and HD
 * restore. Most are built by singleImageCloudModule or dualImageCloudModule from a feature key and
 * display text alone. Only the two matting features construct CloudAiImageFeatureDefinition
 * directly. They do so to supply cloudAiSpec sections, an explicit ImageWorkbenchCloudAiTaskKind
 * and, in one case, a source policy.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind

/**
 * Only text is passed, with no sections, which matches the description telling users that no
 * parameters are needed.
 */
internal val PortraitRetouchFeatureDefinition = singleImageCloudModule(
    key = AppFeature.PORTRAIT_RETOUCH,
    primaryActionText = "开始处理",
    featureDescriptionTitle = "自然优化人像细节",
    featureDescriptionBody = "无需调整参数。建议选择面部清晰的单人或少量人物照片；多人远景、严重过曝或极低清图片可能影响效果。"
)

/**
 * Built directly so it can carry a multi-line prompt field. The empty default together with
 * blankErrorText leaves the field blank and carries an error message for a blank prompt. The 2000
 * limit is shown through the character counter.
 */
internal val SemanticMattingFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    spec = cloudAiSpec(
        key = AppFeature.SEMANTIC_MATTING,
        primaryActionText = "开始处理",
        featureDescriptionTitle = "指定要保留的主体",
        featureDescriptionBody = "适合包含多个主体的图片。输入对象名称即可保留指定内容，需要多个同类对象时可写“花盆:3”。",
        sections = listOf(
            section(
                "抠图内容",
                textField(
                    id = "targetPrompt",
                    label = "抠图内容",
                    defaultValue = "",
                    placeholder = "写要保留的内容，例如：人物、商品、宠物、红色汽车",
                    singleLine = false,
                    minLines = 4,
                    maxLines = 6,
                    maxLength = 2000,
                    showCharacterCounter = true,
                    blankErrorText = "请输入提示词"
                ),
                description = "需要保留多个同类对象时，请使用英文冒号加数量，例如：花盆:3"
            )
        )
    ),
    taskKind = ImageWorkbenchCloudAiTaskKind.SemanticMatting
)

/**
 * This is the only definition here that passes sourcePolicy, so it uses
 * limitedBatchAiImageSourcePolicy while the others keep the builders' defaults.
 */
internal val CloudOneClickMattingFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    spec = cloudAiSpec(
        key = AppFeature.ONE_CLICK_MATTING,
        primaryActionText = "开始抠图",
        featureDescriptionTitle = "自动识别并保留主体",
        featureDescriptionBody = "去除图片背景并输出透明或白色背景，适合主体明确的人像、商品、头像和贴纸素材。",
        sourcePolicy = limitedBatchAiImageSourcePolicy,
        sections = listOf(
            section(
                "输出背景",
                options(
                    "backgroundColor",
                    option("transparent", "透明"),
                    option("white", "白色"),
                    defaultId = "transparent",
                    columns = 2,
                    style = PresetOptionStyle.Color
                )
            )
        )
    ),
    taskKind = ImageWorkbenchCloudAiTaskKind.OneClickMatting
)

internal val OldPhotoRestoreFeatureDefinition = singleImageCloudModule(
    key = AppFeature.OLD_PHOTO_RESTORE,
    primaryActionText = "开始修复",
    featureDescriptionTitle = "修复老照片细节",
    featureDescriptionBody = "无需调整参数。适合旧照、翻拍照片及轻中度划痕或模糊图片；主体严重缺失、大面积破损或极低分辨率图片可能影响修复效果。"
)

internal val RemoveWatermarkFeatureDefinition = singleImageCloudModule(
    key = AppFeature.REMOVE_WATERMARK,
    primaryActionText = "开始处理",
    featureDescriptionTitle = "清理图片水印",
    featureDescriptionBody = "无需手动框选。适合面积较小、区域清晰的水印；复杂纹理、大面积或遮挡主体的水印可能无法完全修复。请仅处理拥有相应权利的图片。"
)

/**
 * In dual-image modules, referenceLabel and referenceEmptyDescription describe the second,
 * reference image; here it supplies the source face applied to the target.
 */
internal val FaceSwapFeatureDefinition = dualImageCloudModule(
    key = AppFeature.FACE_SWAP,
    primaryActionText = "开始处理",
    referenceEmptyDescription = "选择提供脸部特征的照片",
    referenceLabel = "来源脸",
    featureDescriptionTitle = "替换人脸内容",
    featureDescriptionBody = "将来源脸的面部特征应用到目标图。请确保拥有两张图片的使用授权，不得用于身份欺骗或冒充他人。"
)

internal val HeadSwapFeatureDefinition = dualImageCloudModule(
    key = AppFeature.HEAD_SWAP,
    primaryActionText = "开始处理",
    referenceEmptyDescription = "选择提供头部参考的照片",
    referenceLabel = "头部参考",
    featureDescriptionTitle = "替换头部形象",
    featureDescriptionBody = "目标图和头部参考应清晰、无遮挡；复杂多人图或头部大面积遮挡可能影响效果。请确保拥有两张图片的使用授权，不得用于身份欺骗或冒充他人。"
)

internal val OutfitChangeFeatureDefinition = dualImageCloudModule(
    key = AppFeature.OUTFIT_CHANGE,
    primaryActionText = "开始处理",
    referenceEmptyDescription = "选择想参考的服装图片",
    referenceLabel = "服装参考",
    featureDescriptionTitle = "更换服装效果",
    featureDescriptionBody = "目标人物应清晰、无遮挡，服装参考应完整可辨；人体严重遮挡或参考图模糊可能影响效果。适合穿搭预览和授权素材处理，不承诺真实商品级精确还原。"
)

internal val HdRestoreFeatureDefinition = singleImageCloudModule(
    key = AppFeature.HD_RESTORE,
    primaryActionText = "开始处理",
    featureDescriptionTitle = "恢复低清图片细节",
    featureDescriptionBody = "无需调整倍率或强度。适合低清、压缩或细节不足但主体仍可辨认的图片；严重损坏或主体不可辨认时，无法保证还原原始细节。"
)

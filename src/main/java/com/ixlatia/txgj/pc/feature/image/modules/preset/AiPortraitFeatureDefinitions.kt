package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCloudAiTaskKind

/**
 * Single-image modules expose no parameters, which is why their descriptions say no adjustment is
 * needed.
 */
val PortraitRetouchFeatureDefinition = singleImageCloudModule(
    feature = AppFeature.PORTRAIT_RETOUCH,
    actionTitle = "开始处理",
    subtitle = "自然优化人像细节",
    description = "无需调整参数。建议选择面部清晰的单人或少量人物照片；多人远景、严重过曝或极低清图片可能影响效果。"
)

/**
 * The prompt is sent untrimmed, so leading or trailing spaces and line breaks reach the task as
 * typed. The helper text asks for an ASCII colon in the "name:count" form for repeated objects.
 */
val SemanticMattingFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    spec = cloudAiSpec(
        feature = AppFeature.SEMANTIC_MATTING,
        actionTitle = "开始处理",
        subtitle = "指定要保留的主体",
        description = "适合包含多个主体的图片。输入对象名称即可保留指定内容，需要多个同类对象时可写“花盆:3”。",
        sections = listOf(
            section(
                "抠图内容",
                textField(
                    key = "targetPrompt",
                    label = "抠图内容",
                    defaultValue = "",
                    placeholder = "写要保留的内容，例如：人物、商品、宠物、红色汽车",
                    singleLine = false,
                    trimBeforeSend = false,
                    minLines = 4,
                    maxLines = 6,
                    maxLength = 2000,
                    showCounter = true,
                    leadingMarker = "请输入提示词"
                ),
                helperText = "需要保留多个同类对象时，请使用英文冒号加数量，例如：花盆:3"
            )
        )
    ),
    taskKind = ImageWorkbenchCloudAiTaskKind.SemanticMatting
)

/**
 * Only this definition sets a source policy, limiting batch input. The other definitions here
 * leave it to their builders. The default "transparent" must match one of the option keys stored
 * under "backgroundColor".
 */
val CloudOneClickMattingFeatureDefinition: PresetImageFeatureDefinition = CloudAiImageFeatureDefinition(
    spec = cloudAiSpec(
        feature = AppFeature.ONE_CLICK_MATTING,
        actionTitle = "开始抠图",
        subtitle = "自动识别并保留主体",
        description = "去除图片背景并输出透明或白色背景，适合主体明确的人像、商品、头像和贴纸素材。",
        sourcePolicy = limitedBatchAiImageSourcePolicy,
        sections = listOf(
            section(
                "输出背景",
                options(
                    "backgroundColor",
                    option("transparent", "透明"),
                    option("white", "白色"),
                    defaultValue = "transparent",
                    columns = 2,
                    optionStyle = PresetOptionStyle.Color
                )
            )
        )
    ),
    taskKind = ImageWorkbenchCloudAiTaskKind.OneClickMatting
)

val OldPhotoRestoreFeatureDefinition = singleImageCloudModule(
    feature = AppFeature.OLD_PHOTO_RESTORE,
    actionTitle = "开始修复",
    subtitle = "修复老照片细节",
    description = "无需调整参数。适合旧照、翻拍照片及轻中度划痕或模糊图片；主体严重缺失、大面积破损或极低分辨率图片可能影响修复效果。"
)

val RemoveWatermarkFeatureDefinition = singleImageCloudModule(
    feature = AppFeature.REMOVE_WATERMARK,
    actionTitle = "开始处理",
    subtitle = "清理图片水印",
    description = "无需手动框选。适合面积较小、区域清晰的水印；复杂纹理、大面积或遮挡主体的水印可能无法完全修复。请仅处理拥有相应权利的图片。"
)

/**
 * In these dual-image definitions, targetHint and targetLabel describe the reference photo (face,
 * head or outfit), while destinationHint describes the change applied to the image being edited.
 */
val FaceSwapFeatureDefinition = dualImageCloudModule(
    feature = AppFeature.FACE_SWAP,
    targetTitle = "开始处理",
    targetHint = "选择提供脸部特征的照片",
    targetLabel = "来源脸",
    destinationHint = "替换人脸内容",
    description = "将来源脸的面部特征应用到目标图。请确保拥有两张图片的使用授权，不得用于身份欺骗或冒充他人。"
)

val HeadSwapFeatureDefinition = dualImageCloudModule(
    feature = AppFeature.HEAD_SWAP,
    targetTitle = "开始处理",
    targetHint = "选择提供头部参考的照片",
    targetLabel = "头部参考",
    destinationHint = "替换头部形象",
    description = "目标图和头部参考应清晰、无遮挡；复杂多人图或头部大面积遮挡可能影响效果。请确保拥有两张图片的使用授权，不得用于身份欺骗或冒充他人。"
)

val OutfitChangeFeatureDefinition = dualImageCloudModule(
    feature = AppFeature.OUTFIT_CHANGE,
    targetTitle = "开始处理",
    targetHint = "选择想参考的服装图片",
    targetLabel = "服装参考",
    destinationHint = "更换服装效果",
    description = "目标人物应清晰、无遮挡，服装参考应完整可辨；人体严重遮挡或参考图模糊可能影响效果。适合穿搭预览和授权素材处理，不承诺真实商品级精确还原。"
)

val HdRestoreFeatureDefinition = singleImageCloudModule(
    feature = AppFeature.HD_RESTORE,
    actionTitle = "开始处理",
    subtitle = "恢复低清图片细节",
    description = "无需调整倍率或强度。适合低清、压缩或细节不足但主体仍可辨认的图片；严重损坏或主体不可辨认时，无法保证还原原始细节。"
)

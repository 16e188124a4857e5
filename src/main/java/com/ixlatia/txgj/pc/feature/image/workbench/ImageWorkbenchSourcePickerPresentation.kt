/*
 * Builds the title and description text for the workbench source picker from a source policy, the
 * active feature and where the picker is shown. sourcePickerPresentation starts from a default
 * derived from the policy's accepted kinds and file limit, then overrides fields per feature.
 * Non-AI feature-entry pickers get further per-feature tweaks through forFeatureEntry. Every
 * change is made with copy, so the default value is never altered.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature

/**
 * Optional fields default to null; of the code here, only the GIF maker entry sets the
 * unavailable-source pair.
 */
internal data class ImageWorkbenchSourcePickerPresentation(
    val fileTitle: String,
    val fileDescription: String,
    val folderDescription: String,
    val availabilityNotice: String? = null,
    val unavailableSourceTitle: String? = null,
    val unavailableSourceDescription: String? = null,
)

internal fun ImageWorkbenchSourcePolicy.sourcePickerPresentation(
    feature: AppFeature,
    location: ImageWorkbenchSourcePickerLocation,
): ImageWorkbenchSourcePickerPresentation {
    val defaultPresentation = defaultSourcePickerPresentation()
    return if (feature.isAiFeature) {
        val aiTitle = when (feature) {
            AppFeature.FACE_SWAP,
            AppFeature.HEAD_SWAP,
            AppFeature.OUTFIT_CHANGE,
            -> "选择目标图"
            else -> "选择图片"
        }
        // A subtitle appears only when multiple selection is on and the limit exceeds one: a limit
        // of 4 gives "最多 4 张图片", while a null limit or 1 gives an empty string.
        val aiSubtitle = maxSelectedFiles
            ?.takeIf { multiple && it > 1 }
            ?.let { "最多 $it 张图片" }
            .orEmpty()
        defaultPresentation.copy(fileTitle = aiTitle, fileDescription = aiSubtitle, folderDescription = "")
    } else {
        when (feature) {
            // Collage keeps the default folder text and a fixed count description; only its title
            // depends on location.
            AppFeature.IMAGE_COLLAGE -> defaultPresentation.copy(
                fileTitle = if (location == ImageWorkbenchSourcePickerLocation.FeatureEntry) {
                    "添加图片"
                } else {
                    "选择图片"
                },
                fileDescription = "选择 2-9 张图片",
            )
            AppFeature.CIRCLE_IMAGE,
            AppFeature.IMAGE_FILTER,
            AppFeature.IMAGE_COLOR_PICKER,
            AppFeature.TEXT_EXTRACT,
            AppFeature.IMAGE_WATERMARK,
            -> defaultPresentation.copy(fileTitle = "选择图片", fileDescription = "")
            // EXIF info changes text only on the canvas; at feature entry the default stays as is.
            AppFeature.EXIF_INFO -> when (location) {
                ImageWorkbenchSourcePickerLocation.Canvas ->
                    defaultPresentation.copy(fileTitle = "选择图片", fileDescription = "JPG / PNG / WEBP")
                else -> defaultPresentation
            }
            else -> when (location) {
                // Other non-AI features get per-feature text only at feature entry; canvas pickers
                // keep the default.
                ImageWorkbenchSourcePickerLocation.FeatureEntry -> {
                    defaultPresentation.forFeatureEntry(feature)
                }
                else -> defaultPresentation
            }
        }
    }
}

/**
 * Checks run in order, so Pdf wins over Video when both are accepted; anything else gets image
 * wording.
 */
private fun ImageWorkbenchSourcePolicy.defaultSourcePickerPresentation(): ImageWorkbenchSourcePickerPresentation =
    when {
        ImageWorkbenchSourceKind.Pdf in acceptedKinds -> {
            ImageWorkbenchSourcePickerPresentation(
                fileTitle = "选择 PDF",
                fileDescription = if (maxSelectedFiles == 1 || !multiple) {
                    "选择一个 PDF 文件"
                } else {
                    maxSelectedFiles?.let { "最多选择 $it 个 PDF 文件" } ?: "一个或多个 PDF 文件"
                },
                folderDescription = "包含 PDF 的文件夹",
            )
        }
        ImageWorkbenchSourceKind.Video in acceptedKinds -> {
            ImageWorkbenchSourcePickerPresentation(
                fileTitle = "选择图片或视频",
                fileDescription = if (maxSelectedFiles == 1 || !multiple) {
                    "一张图片或一个短视频片段"
                } else {
                    maxSelectedFiles?.let { "最多选择 $it 个素材" } ?: "图片序列或短视频片段"
                },
                folderDescription = "包含图片或视频的文件夹",
            )
        }
        else -> {
            ImageWorkbenchSourcePickerPresentation(
                fileTitle = "选择图片",
                fileDescription = if (maxSelectedFiles == 1 || !multiple) {
                    "选择一张图片"
                } else {
                    maxSelectedFiles?.let { "最多 $it 张图片" } ?: "单张或多张图片"
                },
                folderDescription = "包含图片的文件夹",
            )
        }
    }

/**
 * Most features change only the description; GIF maker also sets the title and fills the
 * unavailable-source fields. Unlisted features return the receiver unchanged.
 */
private fun ImageWorkbenchSourcePickerPresentation.forFeatureEntry(
    feature: AppFeature,
): ImageWorkbenchSourcePickerPresentation =
    when (feature) {
        AppFeature.CHANGE_SIZE,
        AppFeature.MODIFY_PIXEL,
        AppFeature.IMAGE_PRINT,
        -> copy(fileDescription = "支持 JPG / PNG / WEBP")
        AppFeature.MODIFY_RESOLUTION,
        AppFeature.CHANGE_DPI,
        AppFeature.CHANGE_FILENAME,
        AppFeature.COMPRESSION,
        AppFeature.IMAGE_CROP,
        -> copy(fileDescription = "")
        AppFeature.FORMAT_CONVERT -> copy(fileDescription = "支持 JPG / JPEG / PNG / WEBP")
        AppFeature.PHOTO_SHEET -> copy(fileDescription = "选择证件照 · 支持 JPG / PNG / WEBP")
        AppFeature.GIF_MAKER -> copy(
            fileTitle = "选择图片",
            fileDescription = "选择 2–60 张 JPG、PNG 或 WEBP 图片",
            unavailableSourceTitle = "选择视频",
            unavailableSourceDescription = "暂不支持视频素材",
        )
        else -> this
    }

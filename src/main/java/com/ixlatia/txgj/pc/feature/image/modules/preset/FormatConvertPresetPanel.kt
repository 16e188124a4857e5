/*
 * Defines the four output formats offered for image conversion and draws them as a two-column
 * choice grid in the inspector, storing the pick in the session's selectedValues map under
 * "selectedTargetFormat". The validation and failure-message helpers read that same key back. Both
 * pass it through the shared normaliser, so case, surrounding spaces or a leading dot in the
 * stored id do not matter.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.util.Locale

/**
 * Ids are upper-case here, but they are only compared after normalisation, so a stored "JPG", "
 * jpg" or ".jpg" all count as the same format.
 */
val formatConvertOptions = listOf(
    ImageWorkbenchOption(
        id = "JPG",
        title = "JPG",
        description = "照片常用，保存为 .jpg；透明区域填充为白色",
    ),
    ImageWorkbenchOption(
        id = "JPEG",
        title = "JPEG",
        description = "JPEG 编码，保存为 .jpeg；透明区域填充为白色",
    ),
    ImageWorkbenchOption(
        id = "PNG",
        title = "PNG",
        description = "无损格式，支持透明背景",
    ),
    ImageWorkbenchOption(
        id = "WEBP",
        title = "WebP",
        description = "兼顾画质与体积，支持透明背景",
    ),
)

@Composable
internal fun FormatConvertImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // With nothing chosen yet, this is an empty string, which equals none of the option ids.
    val selectedId = state.selectedValues["selectedTargetFormat"].orEmpty()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        ImageWorkbenchToolbarSection(title = "输出格式") {
            ImageWorkbenchOptionGrid(
                options = formatConvertOptions,
                selectedId = selectedId,
                onSelected = { id ->
                    state.selectedValues["selectedTargetFormat"] = id
                },
                columns = 2,
                enabled = !context.isExecuting,
            )
        }
    }
}

internal fun PresetImageFeatureSession.formatConvertValidationMessage(
    context: ImageWorkbenchContext,
): String? {
    // The image check runs before the format check, so a missing image is reported even when no
    // format has been picked either.
    if (!context.hasSelectedImage || !context.selectedImageReady) {
        return "请先选择图片"
    }
    val targetFormat = normalizeFormatConvertFormat(selectedValues["selectedTargetFormat"])
        ?: return "请选择输出格式"
    // A value that normalises fine but is not offered, such as "gif", still gets the same message
    // as a missing choice.
    if (targetFormat !in formatConvertOptions.mapNotNull { normalizeFormatConvertFormat(it.id) }) {
        return "请选择输出格式"
    }
    return null
}

internal fun PresetImageFeatureSession.formatConvertFailureMessage(reason: String): String {
    // Memory-related reasons are matched first, so they win whatever format was chosen.
    if (
        reason.contains("内存") ||
        reason.contains("too large", ignoreCase = true) ||
        reason.contains("OutOfMemory", ignoreCase = true)
    ) {
        return "图片过大，请先降低尺寸后再进行格式转换"
    }
    // For example, a stored "webp" gives "WebP 转换失败…", while a missing or blank selection falls
    // back to "图片格式".
    val targetName = normalizeFormatConvertFormat(selectedValues["selectedTargetFormat"])
        ?.let(::formatConvertDisplayName)
        ?: "图片格式"
    return "$targetName 转换失败，请更换目标格式后重试"
}

// Trimmed, without a leading dot and lower-cased; blank input yields null.
private fun normalizeFormatConvertFormat(format: String?): String? =
    format?.trim()?.removePrefix(".")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

/**
 * Unknown formats are simply upper-cased, so "tiff" shows as "TIFF".
 */
private fun formatConvertDisplayName(format: String): String = when (format) {
    "jpg" -> "JPG"
    "jpeg" -> "JPEG"
    "png" -> "PNG"
    "webp" -> "WebP"
    else -> format.uppercase(Locale.ROOT)
}

/*
 * Builds the image-to-PDF inspector panel and the helpers that read and check its settings. Every
 * setting is kept as a string in the session's selectedValues and textValues maps, under the keys
 * printOrientation, pdfFitMode and pdfMarginMm. The composable writes these keys from its
 * controls, and the accessor extensions read them back with fallbacks. Changing orientation or
 * margin also calls resetPrintPaperLayout, but changing the fit mode does not. The validation
 * extension returns the first failing message, or null, and the panel shows that message below the
 * page count.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.util.Locale

/**
 * The first field of each option is the id stored under printOrientation and compared with
 * imageToPdfOrientation.
 */
val imageToPdfPaperOptions = listOf(
    ImageWorkbenchOption("PORTRAIT", "A4 纵向", "210 × 297 mm"),
    ImageWorkbenchOption("LANDSCAPE", "A4 横向", "297 × 210 mm"),
)

/**
 * These ids are what pdfFitMode holds, and imageToPdfFitMode falls back to contain.
 */
val imageToPdfFitOptions = listOf(
    ImageWorkbenchOption("contain", "完整显示", "保留完整图片"),
    ImageWorkbenchOption("cover", "铺满页面", "居中裁切超出部分"),
)

@Composable
internal fun ImageToPdfFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // Runs ahead of the layout with the same session and file list that imageToPdfValidationError
    // later checks.
    ImageToPdfSourceReadabilityEffect(state, context.availableSourceFiles)
        Column(
            modifier = modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        ) {
            // weight(1f) gives this column the remaining height, and it scrolls on its own so long
            // content stays inside the inspector.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = tokens.layout.sectionGap),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
            ) {
                ImageWorkbenchToolbarSection(title = "页面方向") {
                    // Selecting an option stores its id and then calls resetPrintPaperLayout,
                    // while the fit-mode grid below stores its id without that reset.
                    ImageWorkbenchOptionGrid(
                        options = imageToPdfPaperOptions,
                        selectedId = state.imageToPdfOrientation(),
                        onSelected = {
                            state.selectedValues["printOrientation"] = it
                            state.resetPrintPaperLayout()
                        },
                        columns = 2,
                    )
                }
                ImageWorkbenchToolbarSection(title = "图片适配") {
                    ImageWorkbenchOptionGrid(
                        options = imageToPdfFitOptions,
                        selectedId = state.imageToPdfFitMode(),
                        onSelected = { state.selectedValues["pdfFitMode"] = it },
                        columns = 2,
                    )
                }
                ImageWorkbenchToolbarSection(title = "页面边距") {
                    // The text is stored as typed. Clamping and the blank fallback happen only
                    // when imageToPdfMarginMm reads it, and imageToPdfValidationError rejects
                    // out-of-range text.
                    ImageWorkbenchNumberField(
                        label = "页面边距",
                        value = state.textValues["pdfMarginMm"].orEmpty(),
                        onValueChange = {
                            state.textValues["pdfMarginMm"] = it
                            state.resetPrintPaperLayout()
                        },
                        suffix = "mm",
                        minValue = 0.0,
                        maxValue = 30.0,
                        wheelStep = 1.0,
                    )
                }
                // The page count equals the source file count, one page per image, and it shows
                // even when validation fails.
                Text(
                    "${context.availableSourceFiles.size} 页 · 每张图片一页",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The polite live region makes screen readers announce the message when it appears
                // or changes.
                state.imageToPdfValidationError(context)?.let { error ->
                    Text(
                        error,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
}

/**
 * With nothing selected this falls back to "PORTRAIT", which must stay one of the
 * imageToPdfPaperOptions keys.
 */
internal fun PresetImageFeatureSession.imageToPdfOrientation(): String =
    selectedValues["printOrientation"] ?: "PORTRAIT"

/**
 * The "contain" fallback must stay one of the imageToPdfFitOptions keys.
 */
internal fun PresetImageFeatureSession.imageToPdfFitMode(): String =
    selectedValues["pdfFitMode"] ?: "contain"

/**
 * Missing or blank text becomes 10, so an untouched margin field passes validation.
 */
internal fun PresetImageFeatureSession.imageToPdfMarginText(): String =
    textValues["pdfMarginMm"].orEmpty().ifBlank { "10" }

/**
 * Clamps instead of rejecting: 45 gives 30, -3 gives 0, and text that is not a whole number, such
 * as 12.5, gives 10.
 */
internal fun PresetImageFeatureSession.imageToPdfMarginMm(): Int =
    imageToPdfMarginText().toIntOrNull()?.coerceIn(0, 30) ?: 10

/**
 * Checks run in order and return at the first failure: no files, more than 30 files, an
 * unsupported extension, a file whose readability entry is explicitly false, then a margin outside
 * 0..30. A file with no readability entry yet passes.
 */
internal fun PresetImageFeatureSession.imageToPdfValidationError(context: ImageWorkbenchContext): String? {
    val files = context.availableSourceFiles
    if (files.isEmpty()) return "请先选择图片"
    if (files.size > 30) return "最多支持 30 张图片"
    // Extensions are lowercased with Locale.ROOT, so PHOTO.JPG passes.
    if (files.any { it.extension.lowercase(Locale.ROOT) !in ImageToPdfSupportedExtensions }) return "仅支持 JPG、PNG、WEBP 图片"
    files.firstOrNull { imageToPdfSourceReadability[it.contentVersion] == false }?.let {
        return "无法读取图片：${it.name}，请移除后重试"
    }
    // Unlike imageToPdfMarginMm, this does not clamp, so 45 or 12.5 produce the margin message.
    val margin = imageToPdfMarginText().toIntOrNull()
    if (margin == null || margin !in 0..30) return "请输入 0–30mm 的页面边距"
    return null
}

/**
 * Each source file's lowercased extension is checked against this set.
 */
private val ImageToPdfSupportedExtensions = setOf("jpg", "jpeg", "png", "webp")

/*
 * Builds the inspector for a preset that changes an image's target pixel size and print DPI,
 * drawing width, height and DPI number fields from the spec's visible sections. When the selected
 * image's content version or size changes, an effect reads the embedded DPI off the main thread
 * and fills any still-blank field with the source width, height and DPI. Typing into a field
 * writes the session's textValues and sets a per-field manual flag in transientValues, and
 * auto-fill checks that flag so it leaves hand edits alone. Validation reads the same textValues
 * on every recomposition and shows either an error or a crop hint under the fields.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntSize

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchFieldRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.readEmbeddedDpiValue
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun ModifyResolutionImageFeatureInspector(
    spec: PresetImageFeatureSpec,
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap)) {
        // visibleWhen is evaluated against the session on each recomposition, so sections appear
        // or disappear as session values change.
        spec.sections.filter { it.visibleWhen(state) }.forEach { section ->
            ModifyResolutionTargetSectionContent(section = section, state = state, context = context)
        }
    }
}

@Composable
internal fun ModifyResolutionTargetSectionContent(
    section: PresetToolbarSection,
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
) {
    val items = section.items
    if (items.isEmpty()) return
    val tokens = txgjPcTokens()
    // Each field is looked up by id, and a field missing from the section simply isn't drawn.
    val widthItem = numberField(items, "targetWidth")
    val heightItem = numberField(items, "targetHeight")
    val dpiItem = numberField(items, "targetDpi")
    val sourceSize = context.selectedImageSize
    val file = context.selectedFile
    val sourceVersion = file?.let { it.contentVersion }
    val validationMessage = state.modifyResolutionValidationMessage(context)
    // Keyed on content version and size, so the effect restarts when the same file's content
    // changes as well as when another image is selected.
    LaunchedEffect(sourceVersion, sourceSize) {
        val size = sourceSize ?: return@LaunchedEffect
        // A missing or non-positive size means there is no usable source to fill from, so nothing
        // is written.
        if (size.width <= 0 || size.height <= 0) return@LaunchedEffect
        val dpi = withContext(Dispatchers.IO) {
            // 72 is used when no file is selected or no embedded DPI value is returned.
            file?.readEmbeddedDpiValue() ?: 72
        }
        state.autoFillModifyResolutionField("targetWidth", size.width.toString())
        state.autoFillModifyResolutionField("targetHeight", size.height.toString())
        state.autoFillModifyResolutionField("targetDpi", dpi.toString())
    }
    ImageWorkbenchToolbarSection(title = "目标尺寸") {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        ) {
            // Width and height share one row, so the row is drawn only when both fields exist.
            if (widthItem != null && heightItem != null) {
                ImageWorkbenchFieldRow(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(IntrinsicSize.Min),
                ) {
                    ModifyResolutionNumberField(
                        item = widthItem,
                        state = state,
                        modifier = Modifier.weight(1f),
                    )
                    ModifyResolutionNumberField(
                        item = heightItem,
                        state = state,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
            if (dpiItem != null) {
                ImageWorkbenchTooltip("DPI 设置打印密度，不改变像素尺寸。") {
                    ModifyResolutionNumberField(
                        item = dpiItem,
                        state = state,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            when {
                validationMessage != null -> Text(
                    validationMessage,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                state.targetTextSizeNeedsCrop(sourceSize) -> Text(
                    "比例不同时先裁剪再缩放",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun ModifyResolutionNumberField(
    item: PresetToolbarItem.NumberField,
    state: PresetImageFeatureSession,
    modifier: Modifier,
) {
    ImageWorkbenchNumberField(
        label = when (item.id) {
            "targetWidth" -> "宽度"
            "targetHeight" -> "高度"
            "targetDpi" -> "打印密度"
            else -> item.label
        },
        value = state.textValues[item.id].orEmpty(),
        onValueChange = { value -> state.updateModifyResolutionField(item.id, value) },
        modifier = modifier,
        suffix = if (item.id == "targetDpi") "DPI" else "px",
        inputMode = item.inputMode,
        minValue = item.minValue,
        maxValue = item.maxValue,
        wheelStep = item.wheelStep,
    )
}

/**
 * Checks run in order and the first failure is returned, while null means the inputs can be saved.
 * For example, 8000×5000 is 40,000,000 pixels and fails the 32,000,000 limit when the source is
 * 4000×2500, but passes when the source is exactly 8000×5000 because no resampling is needed.
 */
internal fun PresetImageFeatureSession.modifyResolutionValidationMessage(
    context: ImageWorkbenchContext,
): String? {
    if (!context.hasSelectedImage || !context.selectedImageReady) return "请先选择图片"
    val targetWidth = textValues["targetWidth"]?.trim()?.toIntOrNull()
    val targetHeight = textValues["targetHeight"]?.trim()?.toIntOrNull()
    if (targetWidth == null || targetHeight == null || targetWidth <= 0 || targetHeight <= 0) {
        return "请输入有效的宽高"
    }
    // Missing or non-numeric DPI text gets the same message as a value of zero or less.
    val targetDpi = textValues["targetDpi"]?.trim()?.toIntOrNull() ?: return "DPI 需大于 0"
    if (targetDpi <= 0) return "DPI 需大于 0"
    if (targetDpi > 2400) return "DPI 请输入 1-2400"
    val requiresResample = requiresModifyResolutionPixelProcessing(context.selectedImageSize, targetWidth, targetHeight)
    // Converting to Long keeps the product from overflowing Int. 50000×50000 is 2,500,000,000,
    // which is larger than Int.MAX_VALUE.
    if (requiresResample && targetWidth * targetHeight.toLong() > 32_000_000L) {
        return "目标尺寸超过安全阈值，请降低宽高后再保存"
    }
    return null
}

/**
 * Only the first NumberField with a matching id is used, and later duplicates are ignored.
 */
private fun numberField(items: List<PresetToolbarItem>, id: String): PresetToolbarItem.NumberField? =
    items.filterIsInstance<PresetToolbarItem.NumberField>().firstOrNull { it.id == id }

// Fields the user has edited by hand are never overwritten by auto-fill.
private fun PresetImageFeatureSession.autoFillModifyResolutionField(id: String, value: String) {
    if (transientValues[modifyResolutionManualKey(id)] == "true") return
    // Even without the manual flag, a field that already holds text is left unchanged, so
    // switching images does not replace earlier non-blank values.
    if (textValues[id].isNullOrBlank()) {
        textValues[id] = value
    }
}

private fun PresetImageFeatureSession.updateModifyResolutionField(id: String, value: String) {
    textValues[id] = value
    // The flag is set even when the field is cleared, so a field emptied by hand stays empty and
    // is not refilled.
    transientValues[modifyResolutionManualKey(id)] = "true"
}

// Pixels only need resampling when the target size differs from the source size (or the source size is unknown).
private fun requiresModifyResolutionPixelProcessing(sourceSize: IntSize?, targetWidth: Int, targetHeight: Int): Boolean {
    if (sourceSize != null) {
        if (sourceSize.width == targetWidth && sourceSize.height == targetHeight) {
            return false
        }
        return true
    }
    return true
}

/**
 * The prefix keeps these per-field flags apart from other entries in transientValues.
 */
private fun modifyResolutionManualKey(id: String): String = "modifyResolutionManual:$id"

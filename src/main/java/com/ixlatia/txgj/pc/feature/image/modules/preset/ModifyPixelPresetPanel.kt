/*
 * Renders the inspector for choosing a target pixel width and height, and checks those values. The
 * outer composable fills blank size fields from the selected image whenever the file content
 * version or size changes, then shows the input group. The group reads and writes the
 * "targetWidth" and "targetHeight" entries of the session's textValues store. Under the fields it
 * shows the message from modifyPixelValidationMessage and a fixed note. The validation reads only
 * that store and the context, so it can also be called outside this UI.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchFieldRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun ModifyPixelImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val selectedSize = context.selectedImageSize
    // Keying the effect on the content version makes the prefill run again when the file changes,
    // even if the size stays the same.
    val fileVersion = context.selectedFile?.contentVersion
    // Prefill the target size from the selected image when the fields are still blank.
    LaunchedEffect(fileVersion, selectedSize) {
        // A null size, or one with a zero or negative side, leaves both fields untouched.
        selectedSize.takeIf { it != null && it.width > 0 && it.height > 0 }?.let { size ->
            state.textValues.putIfBlank("targetWidth", size.width.toString())
            state.textValues.putIfBlank("targetHeight", size.height.toString())
        }
    }
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap)) {
        // Placeholders show the image's own size, or an empty string when it is unknown or not
        // positive, so a 0 hint never appears.
        PixelDimensionInputGroup(
            state = state,
            context = context,
            widthPlaceholder = selectedSize?.width?.takeIf { it > 0 }?.toString().orEmpty(),
            heightPlaceholder = selectedSize?.height?.takeIf { it > 0 }?.toString().orEmpty(),
        )
    }
}

@Composable
private fun PixelDimensionInputGroup(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    widthPlaceholder: String,
    heightPlaceholder: String,
) {
    val tokens = txgjPcTokens()
    val width = state.textValues["targetWidth"].orEmpty()
    val height = state.textValues["targetHeight"].orEmpty()
    val error = state.modifyPixelValidationMessage(context)
    ImageWorkbenchToolbarSection("目标像素") {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        ) {
            // Each field gets weight 1f, so each takes half of the row's width.
            ImageWorkbenchFieldRow(modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                ImageWorkbenchNumberField(
                    label = "宽度",
                    value = width,
                    onValueChange = { state.textValues["targetWidth"] = it },
                    modifier = Modifier.weight(1f),
                    suffix = "px",
                    placeholder = widthPlaceholder,
                )
                ImageWorkbenchNumberField(
                    label = "高度",
                    value = height,
                    onValueChange = { state.textValues["targetHeight"] = it },
                    modifier = Modifier.weight(1f),
                    suffix = "px",
                    placeholder = heightPlaceholder,
                )
            }
            // A polite live region lets screen readers announce the message when it appears or
            // changes, without interrupting other speech.
            error?.let { message ->
                Text(
                    text = message,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
            Text(
                text = "比例不同时先裁剪再缩放",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Writes only when the key is absent, empty or whitespace, so values the user typed survive later
 * runs of the prefill effect.
 */
private fun ImageFeatureValueStore<String>.putIfBlank(key: String, value: String) {
    if (this[key].isNullOrBlank()) {
        this[key] = value
    }
}

/**
 * Returns null when the input is valid. Otherwise it returns the first failure, checking the image
 * state first, then parsing, then the pixel count.
 */
internal fun PresetImageFeatureSession.modifyPixelValidationMessage(context: ImageWorkbenchContext): String? {
    if (!context.hasSelectedImage || !context.selectedImageReady) return "请先选择图片"
    // Trimming lets " 800 " parse; "800.5", "abc" or numbers beyond the Int range become null.
    val width = textValues["targetWidth"].orEmpty().trim().toIntOrNull()
    val height = textValues["targetHeight"].orEmpty().trim().toIntOrNull()
    if (width == null || height == null || width <= 0 || height <= 0) return "请先输入有效的目标像素"
    // Multiplying as Long avoids Int overflow: 50000 × 50000 = 2,500,000,000 compares correctly.
    // 8000 × 4000 = 32,000,000 passes, while 8000 × 4001 fails.
    if (width.toLong() * height.toLong() > 32_000_000L) return "目标尺寸过大，请降低宽高后再保存"
    return null
}

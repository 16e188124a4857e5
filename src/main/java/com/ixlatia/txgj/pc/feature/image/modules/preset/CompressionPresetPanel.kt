/*
 * Builds the compression inspector for the image workbench: a per-file or unified scope switch, an
 * optional quality slider, a size-ratio slider and a card showing the estimated output size and
 * size change. Settings are read from the session's compression settings model, and slider changes
 * are written back to it together with the selected file and the current scope flag. When the
 * selected path, file timestamp, byte size or engine parameters change, a delayed effect asks the
 * workbench actions for an estimate and shows it as a CompressionEstimate.
 * compressionValidationMessage both blocks estimation and enforces the output pixel limit, using
 * toCompressionOutputRatio to turn the stored percentage into a scale factor.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.image.ImageFeatureOperation
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchParameterScopeSelector
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.TxgjSoftSlider
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.util.Locale

import kotlin.math.abs
import kotlin.math.roundToInt

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/**
 * Used as the minimum height of both the card Surface and its inner Box, so the card keeps a fixed
 * floor whichever estimate text it holds.
 */
private val CompressionEstimateCardMinHeight = 104.dp

private val CompressionEstimateDividerHeight = 44.dp

@Composable
internal fun CompressionImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    actions: ImageWorkbenchActions,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val settingsModel = state.compressionSettings
    val selectedFile = context.selectedFile
    // The selection may be null, and that null is passed on to settingsFor, hasOverride and the
    // update calls unchanged.
    val settings = settingsModel.settingsFor(selectedFile)
    val selectedPath = selectedFile?.absolutePath
    // Keyed on the model and the selected path, so choosing another file re-reads hasOverride for
    // it; a local toggle lasts only until the selection changes.
    var individual by remember(settingsModel, selectedPath) {
        mutableStateOf(settingsModel.hasOverride(selectedFile))
    }
    // Busy or executing states disable the scope switch and both sliders, and also stop new
    // estimates from starting.
    val editingEnabled = !context.isExecuting && !context.phase.isBusy
    // A set of absolute paths that keeps the source order; it is an effect key below, so
    // retainFiles runs again whenever the available files change.
    val availablePaths = context.availableSourceFiles.mapTo(LinkedHashSet()) { file -> file.absolutePath }
    val selectedFormat = context.selectedFile?.extension?.lowercase(Locale.ROOT)
    val selectedIsPng = selectedFormat == "png"
    // For a PNG source the quality slider only matters when unified settings also cover non-PNG files.
    val supportsQuality = if (selectedIsPng) {
        !individual && context.availableSourceFiles.any { file ->
            !file.extension.equals("png", ignoreCase = true)
        }
    } else {
        true
    }
    val sizeRatio = settings.sizeRatioPercent
    // Stays 0 when nothing is selected or the path is not a regular file, and that makes
    // canEstimate false.
    val sourceBytes = context.selectedFile?.takeIf { it.isFile }?.length() ?: 0L
    val sourceSize = context.selectedImageSize
    // Example: a 4000 × 3000 image at 25% gives 1000 × 750; a tiny image never rounds below 1 px
    // per side.
    val targetWidth = sourceSize?.width?.times(sizeRatio / 100f)?.roundToInt()?.coerceAtLeast(1)
    val targetHeight = sourceSize?.height?.times(sizeRatio / 100f)?.roundToInt()?.coerceAtLeast(1)
    val parameters = state.imageEngineParameters(ImageFeatureOperation.Compression,
        0.92f,
        context)
    // The file's modification time is an estimate key, so a file rewritten on disk under the same
    // path is estimated again.
    val sourceFileKey = selectedFile?.lastModified()
    val compressionValidationError = state.compressionValidationMessage(context)
    val canEstimate = selectedFile != null &&
        sourceBytes > 0L &&
        compressionValidationError == null
    // Any change to these keys resets the card to Pending right away, so an estimate for older
    // settings is not shown while the new one is computed.
    var estimate by remember(selectedPath, sourceFileKey, sourceBytes, parameters) {
        mutableStateOf(CompressionEstimate.Pending)
    }
    // Lets the running effect call the newest estimate action without restarting when only the
    // lambda instance changes.
    val estimateAction by rememberUpdatedState(actions.estimateCompressionSize)
    LaunchedEffect(
        selectedPath,
        sourceFileKey,
        sourceBytes,
        parameters,
        canEstimate,
        editingEnabled,
    ) {
        // A missing file, an empty file or a validation error (for example an oversized output)
        // shows Unavailable without calling the estimator.
        if (!canEstimate) {
            estimate = CompressionEstimate.Unavailable
            return@LaunchedEffect
        }
        // While busy, the card keeps its current value (Pending if the keys just changed) until
        // editing is enabled again and the effect restarts.
        if (!editingEnabled || selectedFile == null) return@LaunchedEffect
        // Works as a debounce: dragging a slider changes the parameters and restarts the effect,
        // which cancels this wait, so only a value held for 300 ms is estimated.
        delay(300)
        val result = try {
            estimateAction(selectedFile, parameters)
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            // Any other failure of the estimate becomes null and is shown as Unavailable.
            null
        }
        // If the keys changed while the estimate was running, this throws, so a stale result is
        // never written over the newer state.
        currentCoroutineContext().ensureActive()
        estimate = result?.let { CompressionEstimate.from(sourceBytes, it) }
            ?: CompressionEstimate.Unavailable
    }
    // Passes the current available paths to the model each time that set changes.
    LaunchedEffect(settingsModel, availablePaths) {
        settingsModel.retainFiles(availablePaths)
    }
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
        horizontalAlignment = Alignment.Start,
    ) {
        ImageWorkbenchParameterScopeSelector(
            individual = individual,
            onIndividualSelected = { nextIndividual ->
                individual = nextIndividual
                if (!nextIndividual) settingsModel.useUnifiedSettings(selectedFile)
            },
            enabled = editingEnabled,
            individualEnabled = selectedFile != null,
        )

        ImageWorkbenchToolbarSection(
            title = "压缩设置",
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardHorizontalPadding)) {
                ImageWorkbenchTooltip(
                    text = if (selectedIsPng) {
                        "按当前图片计算。PNG 保持无损，图像质量设置对 PNG 无效。"
                    } else {
                        "按当前图片计算。"
                    },
                ) {
                    CompressionEstimateInline(
                        estimate = estimate,
                    )
                }
                if (supportsQuality) {
                    TxgjSoftSlider(
                        label = "图像质量",
                        value = settings.qualityPercent,
                        onValueChange = { value ->
                            settingsModel.updateQuality(selectedFile, individual, value)
                        },
                        valueRange = compressionPercentRange,
                        enabled = editingEnabled,
                        valueText = "${settings.qualityPercent.roundToInt()}%",
                    )
                }
                TxgjSoftSlider(
                    label = "尺寸比例",
                    value = sizeRatio,
                    onValueChange = { value ->
                        settingsModel.updateSizeRatio(selectedFile, individual, value)
                    },
                    valueRange = compressionPercentRange,
                    enabled = editingEnabled,
                    valueText = when {
                        // Values from 99.5 up round to 100%, so they read as original size, not
                        // pixel dimensions.
                        sizeRatio >= 99.5f -> "原尺寸"
                        // Pixel dimensions need a known source size; without one the rounded
                        // percentage is shown.
                        targetWidth != null && targetHeight != null -> "$targetWidth × $targetHeight px"
                        else -> "${sizeRatio.roundToInt()}%"
                    },
                )
            }
        }
    }
}

@Composable
private fun CompressionEstimateInline(
    estimate: CompressionEstimate,
) {
    val tokens = txgjPcTokens()
    val shape = MaterialTheme.shapes.medium
    val border = BorderStroke(
        width = tokens.layout.editorCropperBorderWidth,
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
    )
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = CompressionEstimateCardMinHeight)
            .semantics {
                // Polite live region, so screen readers announce the new estimate after it
                // replaces Pending.
                liveRegion = LiveRegionMode.Polite
            },
        shape = shape,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        contentColor = MaterialTheme.colorScheme.onSurface,
        border = border,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = CompressionEstimateCardMinHeight)
                .padding(
                    horizontal = tokens.layout.featureCardHorizontalPadding,
                    vertical = tokens.layout.featureCardVerticalPadding,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both value blocks take weight 1f and split the row's width equally on either
                // side of the divider.
                CompressionEstimateValueBlock(
                    label = "预计大小",
                    value = estimate.estimatedText,
                    modifier = Modifier.weight(1f),
                )
                CompressionEstimateDivider()
                CompressionEstimateValueBlock(
                    label = "大小变化",
                    value = estimate.changeText,
                    modifier = Modifier.weight(1f),
                    emphasized = true,
                )
            }
        }
    }
}

/**
 * Draws one label and value pair on a single line each, cut with an ellipsis; emphasized values
 * use the primary color.
 */
@Composable
private fun CompressionEstimateValueBlock(
    label: String,
    value: String,
    modifier: Modifier,
    emphasized: Boolean = false,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.titleLarge,
            color = if (emphasized) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurface
            },
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

/**
 * Draws a thin vertical rule as an empty Surface, as wide as the card border and 44 dp tall.
 */
@Composable
private fun CompressionEstimateDivider() {
    val tokens = txgjPcTokens()
    Surface(
        modifier = Modifier
            .width(tokens.layout.editorCropperBorderWidth)
            .height(CompressionEstimateDividerHeight),
        shape = MaterialTheme.shapes.extraSmall,
        color = MaterialTheme.colorScheme.outlineVariant
            .copy(alpha = tokens.state.navigationDividerAlpha),
    ) {}
}

internal fun Float.toCompressionOutputRatio(): Float {
    // abs(it) <= Float.MAX_VALUE is false for NaN and both infinities, so those become 100f before
    // clamping; 50f gives 0.5f when the range contains 50.
    return (takeIf { abs(it) <= Float.MAX_VALUE } ?: 100f)
        .coerceIn(compressionPercentRange) / 100f
}

/**
 * Returns null when compression may go ahead, or else a user-facing message; selection readiness
 * is checked first, then image info, then output pixel count.
 */
internal fun PresetImageFeatureSession.compressionValidationMessage(
    context: ImageWorkbenchContext,
): String? {
    if (!context.hasSelectedImage || !context.selectedImageReady) {
        return "请先选择图片进行压缩"
    }
    val sourceSize = context.selectedImageSize ?: return "图片信息不可用"
    val settings = compressionSettings.settingsFor(context.selectedFile)
    val ratio = settings.sizeRatioPercent.toCompressionOutputRatio()
    // Long math keeps the product from overflowing Int: 50000 × 50000 is 2.5 billion. Example:
    // 8000 × 6000 at 100% is 48,000,000 and fails; at 80% it is 6400 × 4800 = 30,720,000 and
    // passes.
    val targetWidth = (sourceSize.width * ratio).roundToInt().coerceAtLeast(1).toLong()
    val targetHeight = (sourceSize.height * ratio).roundToInt().coerceAtLeast(1).toLong()
    // Reject outputs above 32 megapixels.
    if (targetWidth * targetHeight > 32_000_000L) {
        // A ratio of 0.999 or more counts as original size, so the message asks for any size
        // reduction; below that it asks for a smaller ratio (8000 × 6000 at 90% is 38,880,000).
        return if (ratio >= 0.999f) {
            "原图过大，请先降低尺寸或选择尺寸压缩"
        } else {
            "目标尺寸过大，请降低尺寸后再压缩"
        }
    }
    return null
}

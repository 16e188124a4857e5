/*
 * Builds the GIF material toolbar controls, each of which draws its state from parameters and
 * sends every user action back through callbacks without holding state of its own. The edit mode
 * chooses between two paths: video split, which shows start and end sliders, and image adjust,
 * which shows rotate, flip and reset items. Both paths are gated on whether the selected material
 * is a video. The split sliders clamp their ranges and values before drawing, so odd inputs still
 * give a usable slider.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.ArrowForward
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Crop
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.components.TxgjSoftSlider
import com.ixlatia.txgj.pc.ui.components.TxgjSoftSliderLayout

import kotlin.math.roundToInt

/**
 * Fixed inline widths for the split sliders' label, value text and track.
 */
private val CanvasToolbarSplitLabelWidth = 30.dp
private val CanvasToolbarSplitValueWidth = 52.dp
private val CanvasToolbarSplitSliderWidth = 126.dp

@Composable
internal fun RowScope.ImageWorkbenchGifMaterialEntryTool(
    editMode: ImageWorkbenchGifMaterialEditMode,
    videoSelected: Boolean,
    enabled: Boolean,
    onEnter: () -> Unit
) {
    // Split is offered only when a video is selected and crop only when it is not, and the button
    // is always disabled when enabled is false.
    val canEnterEditor = enabled && when (editMode) {
        ImageWorkbenchGifMaterialEditMode.VideoSplit -> videoSelected
        ImageWorkbenchGifMaterialEditMode.ImageAdjust -> !videoSelected
    }
    val icon = when (editMode) {
        ImageWorkbenchGifMaterialEditMode.VideoSplit -> Icons.Outlined.ContentCut
        ImageWorkbenchGifMaterialEditMode.ImageAdjust -> Icons.Outlined.Crop
    }
    val label = when (editMode) {
        ImageWorkbenchGifMaterialEditMode.VideoSplit -> "分割"
        ImageWorkbenchGifMaterialEditMode.ImageAdjust -> "裁剪"
    }
    ImageWorkbenchToolItem(
        icon = icon,
        label = label,
        enabled = canEnterEditor,
        active = false,
        contentColor = if (editMode == ImageWorkbenchGifMaterialEditMode.VideoSplit) MaterialTheme.colorScheme.tertiary else null,
        onClick = onEnter
    )
}

@Composable
internal fun RowScope.ImageWorkbenchGifMaterialOrderTools(
    movePreviousEnabled: Boolean,
    moveNextEnabled: Boolean,
    onMovePrevious: () -> Unit,
    onMoveNext: () -> Unit
) {
    // Enabling each direction is left to the caller, which knows the material's position in the
    // list.
    ImageWorkbenchToolItem(
        icon = Icons.AutoMirrored.Outlined.ArrowBack,
        label = "前移",
        enabled = movePreviousEnabled,
        onClick = onMovePrevious
    )
    ImageWorkbenchToolItem(
        icon = Icons.AutoMirrored.Outlined.ArrowForward,
        label = "后移",
        enabled = moveNextEnabled,
        onClick = onMoveNext
    )
}

@Composable
internal fun RowScope.ImageWorkbenchGifMaterialEditingTools(
    editMode: ImageWorkbenchGifMaterialEditMode,
    videoSelected: Boolean,
    enabled: Boolean,
    transformEnabled: Boolean,
    videoStartMillis: Int,
    videoEndMillis: Int,
    onVideoStartMillisChange: (Int) -> Unit,
    onVideoEndMillisChange: (Int) -> Unit,
    onRotateLeft: () -> Unit,
    onRotateRight: () -> Unit,
    onFlipHorizontal: () -> Unit,
    onReset: () -> Unit
) {
    // Uses the same video/non-video gating as the entry tool, but the image path depends on
    // transformEnabled rather than enabled.
    when (editMode) {
        ImageWorkbenchGifMaterialEditMode.VideoSplit -> ImageWorkbenchGifVideoSplitTools(
            enabled = enabled && videoSelected,
            startMillis = videoStartMillis,
            endMillis = videoEndMillis,
            onStartMillisChange = onVideoStartMillisChange,
            onEndMillisChange = onVideoEndMillisChange
        )
        ImageWorkbenchGifMaterialEditMode.ImageAdjust -> ImageWorkbenchTransformToolItems(
            enabled = transformEnabled && !videoSelected,
            onRotateLeft = onRotateLeft,
            onRotateRight = onRotateRight,
            onFlipHorizontal = onFlipHorizontal,
            onReset = onReset
        )
    }
}

@Composable
private fun RowScope.ImageWorkbenchGifVideoSplitTools(
    enabled: Boolean,
    startMillis: Int,
    endMillis: Int,
    onStartMillisChange: (Int) -> Unit,
    onEndMillisChange: (Int) -> Unit
) {
    // Start and end stay at least 100 ms apart.
    val safeEndMillis = endMillis.coerceAtLeast(startMillis + 100)
    // The end slider reaches at least 5000 ms, or safeEndMillis when that is larger, so its top
    // grows only with the end value. For example, start 1200 and end 900 give safeEndMillis 1300,
    // a start range of 0..1200 and an end range of 1300..5000.
    val durationMillis = maxOf(5_000, safeEndMillis)
    // The start slider's top sits 100 ms below the end and never falls below 0. For example, start
    // 0 and end 50 give safeEndMillis 100 and a range of 0..0, which the split slider widens. The
    // slider's float values are rounded to whole milliseconds before reaching the callbacks.
    ImageWorkbenchGifSplitSlider(
        label = "起点",
        valueMillis = startMillis,
        valueRange = 0f..(safeEndMillis - 100).coerceAtLeast(0).toFloat(),
        enabled = enabled,
        onValueChange = { onStartMillisChange(it.roundToInt()) }
    )
    ImageWorkbenchGifSplitSlider(
        label = "终点",
        valueMillis = safeEndMillis,
        valueRange = (startMillis + 100).toFloat()..durationMillis.toFloat(),
        enabled = enabled,
        onValueChange = { onEndMillisChange(it.roundToInt()) }
    )
}

@Composable
private fun ImageWorkbenchGifSplitSlider(
    label: String,
    valueMillis: Int,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onValueChange: (Float) -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Makes the range at least one unit wide, even when start meets or passes the end: 0..0 and
    // 5..3 both become start..start+1.
    val safeRange = valueRange.start..maxOf(valueRange.start + 1f, valueRange.endInclusive)
    // The value is clamped into the widened range, so the drawn thumb and the "ms" text can differ
    // from valueMillis when that lies outside it.
    val clampedValue = valueMillis.toFloat().coerceIn(safeRange.start, safeRange.endInclusive)
    TxgjSoftSlider(
        label = label,
        value = clampedValue,
        onValueChange = onValueChange,
        valueRange = safeRange,
        enabled = enabled,
        valueText = "${clampedValue.roundToInt()}ms",
        layout = TxgjSoftSliderLayout.Inline,
        accentColor = colors.tertiary,
        inlineLabelWidth = CanvasToolbarSplitLabelWidth,
        inlineValueWidth = CanvasToolbarSplitValueWidth,
        inlineTrackWidth = CanvasToolbarSplitSliderWidth
    )
}

@Composable
internal fun ImageWorkbenchGifPreviewAction(
    playing: Boolean,
    enabled: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // While playing, the item shows Stop, is marked active and uses the primary colour. When not
    // playing, it shows Play with the default colour.
    ImageWorkbenchToolItem(
        icon = if (playing) Icons.Outlined.Stop else Icons.Outlined.PlayArrow,
        label = if (playing) "停止" else "播放",
        enabled = enabled,
        active = playing,
        modifier = modifier,
        contentColor = if (playing) colors.primary else null,
        onClick = onClick
    )
}

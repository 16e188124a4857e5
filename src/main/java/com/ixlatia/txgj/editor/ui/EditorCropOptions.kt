/*
 * Drives the crop toolbar. It is a Compose row that edits the pending crop rectangle held in
 * EditorToolState, plus geometry helpers that turn typed numbers or pointer drags into whole-pixel
 * rectangles inside the document. The text fields keep local draft strings. applyNumbers checks
 * them with cropNumbersError, writes the validity and error flags, stores a new pendingCrop
 * stamped with snapshot.revision, and rewrites the fields. Mode and preset changes rebuild
 * pendingCrop from cropReferenceBounds and increment cropDraftResetRequest, which re-keys the
 * remembered field state and makes callbacks from the older draft do nothing. cropOutputError
 * gates confirming, and cropCommand builds the crop command only while the pending crop's revision
 * still matches the snapshot.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Lays out, in order, the mode choice, the ratio preset choice (Ratio mode only), the width and
 * height fields with a swap button, then an error or size readout and confirm/cancel buttons.
 * Every edit goes through applyNumbers with the draftEpoch captured in this composition.
 */
@Composable
internal fun EditorCropOptions(
    tools: EditorToolState,
    snapshot: EditorSnapshot,
    busy: Boolean
) {
    // This flag gates every callback below, and it is also passed into applyNumbers, changeMode
    // and changePreset.
    val enabled = !busy && snapshot.hasDocument && snapshot.supports("crop")
    val mode = tools.cropMode
    val draftEpoch = tools.cropDraftResetRequest
    // While a drag is in progress, the live gesture bounds take precedence over the committed
    // pending crop, so the Free-mode fields can follow the pointer.
    val displayed = tools.cropGestureBounds ?: tools.pendingCrop
    val initialNumbers = numbersFor(mode, displayed, snapshot, tools)
    // Keyed on mode, document size and the reset counter, so any of these changing throws away
    // typed text and reseeds it from initialNumbers. A change of displayed alone keeps the draft
    // text.
    val widthText = remember(tools, mode, snapshot.width, snapshot.height, tools.cropDraftResetRequest) {
        mutableStateOf(initialNumbers.first)
    }
    val heightText = remember(tools, mode, snapshot.width, snapshot.height, tools.cropDraftResetRequest) {
        mutableStateOf(initialNumbers.second)
    }
    // Focus flags are not keyed, so they survive mode changes and draft resets.
    val widthFocused = remember { mutableStateOf(false) }
    val heightFocused = remember { mutableStateOf(false) }
    // A touched field holds an edit that has not been applied yet. The flag is cleared by apply,
    // restore, mode change or epoch change.
    val widthTouched = remember(mode, tools.cropDraftResetRequest) { mutableStateOf(false) }
    val heightTouched = remember(mode, tools.cropDraftResetRequest) { mutableStateOf(false) }
    val numericKeyboard = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Done)
    // Blank, non-numeric, NaN, infinite, zero or negative text becomes null, and cropNumbersError
    // reports null as invalid.
    val typedWidth = widthText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() && it > 0f }
    val typedHeight = heightText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() && it > 0f }
    val parameterError = cropNumbersError(mode, typedWidth, typedHeight, snapshot)
    // Runs after each committed composition, so the flags read by cropOutputError and
    // cropGestureFrame reflect the text currently shown, including typed but unapplied text.
    SideEffect {
        // Publish the form's validity only while this draft is still the current one.
        if (tools.cropMode == mode && tools.cropDraftResetRequest == draftEpoch) {
            tools.cropParametersValid = parameterError == null
            tools.cropParameterError = parameterError
        }
    }
    // Free mode only. When the displayed rectangle changes, for example during a drag, each field
    // is refreshed from it unless that field has focus, or was edited while the form is in error,
    // which keeps the user's invalid entry visible.
    LaunchedEffect(displayed, mode) {
        if (mode == EditorCropMode.Free) {
            val numbers = numbersFor(mode, displayed, snapshot, tools)
            if (!widthFocused.value && (!widthTouched.value || parameterError == null)) {
                widthText.value = numbers.first; widthTouched.value = false
            }
            if (!heightFocused.value && (!heightTouched.value || parameterError == null)) {
                heightText.value = numbers.second; heightTouched.value = false
            }
        }
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Choices are keyed by enum name and turned back into the enum with valueOf.
        EditorHoverHint("自由框选；比例固定宽高比；宽高像素为真实裁剪尺寸，不重采样。") {
            EditorCompactChoice(mode.name, EditorCropMode.entries.map { it.name to it.title }, enabled, {
                changeMode(enabled, tools, snapshot, EditorCropMode.valueOf(it))
            }, Modifier.width(104.dp))
        }
        if (mode == EditorCropMode.Ratio) {
            EditorHoverHint("选择裁剪比例；输入宽、高可设置自定义比例。输出尺寸取整到像素。") {
                EditorCompactChoice(
                    tools.cropRatioPreset.name,
                    EditorCropRatioPreset.entries.map { it.name to it.title },
                    enabled,
                    { changePreset(enabled, tools, snapshot, EditorCropRatioPreset.valueOf(it)) },
                    Modifier.width(110.dp)
                )
            }
        }
        // Ratio fields take a ratio with no unit; Free and Pixels fields take whole pixels limited
        // to the document size.
        val widthHint = if (mode == EditorCropMode.Ratio) {
            "宽 : 高比例，须为正数。Enter 应用比例，Esc 还原输入；不确认裁剪。"
        } else {
            "整数像素，最大 ${snapshot.width} × ${snapshot.height} px；不重采样。Enter 应用尺寸，Esc 还原输入；不确认裁剪。"
        }
        // When the form has an error, the error text replaces the hint.
        EditorHoverHint(parameterError ?: widthHint) {
            EditorCompactField(
                widthText.value,
                { widthText.value = it; widthTouched.value = true },
                Modifier.width(104.dp).onFocusChanged { widthFocused.value = it.isFocused },
                enabled,
                "宽",
                if (mode == EditorCropMode.Ratio) null else "px",
                parameterError != null,
                { if (widthTouched.value || heightTouched.value) {
                    // Applies only if either field holds an unapplied edit, so an untouched form,
                    // such as one refreshed by a Free-mode drag, is left alone.
                    applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched)
                } },
                { applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched) },
                { restoreNumbers(tools, mode, displayed, snapshot, widthText, heightText, widthTouched, heightTouched) },
                numericKeyboard,
                parameterError,
                { delta, shift ->
                    cropNumberStep(widthText.value, delta, shift)?.let {
                        // A step writes the new text and applies it right away; for example "12"
                        // with shift and delta 1 becomes "22".
                        widthText.value = it
                        widthTouched.value = true
                        applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched)
                    }
                },
                onReturnToCanvas = { tools.requestCanvasFocus() }
            )
        }
        // Both fields are swapped and marked touched, then applied together. In Ratio mode,
        // swapped numbers that no longer match the preset switch it to Custom inside applyNumbers.
        EditorIconButton(Icons.Outlined.SwapHoriz, "交换宽高", {
            val oldWidth = widthText.value
            widthText.value = heightText.value
            heightText.value = oldWidth
            widthTouched.value = true
            heightTouched.value = true
            applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched)
        }, enabled, modifier = Modifier.size(28.dp), iconSize = 14.dp)
        EditorHoverHint(parameterError ?: widthHint) {
            EditorCompactField(
                heightText.value,
                { heightText.value = it; heightTouched.value = true },
                Modifier.width(104.dp).onFocusChanged { heightFocused.value = it.isFocused },
                enabled,
                "高",
                if (mode == EditorCropMode.Ratio) null else "px",
                parameterError != null,
                { if (widthTouched.value || heightTouched.value) {
                    applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched)
                } },
                { applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched) },
                { restoreNumbers(tools, mode, displayed, snapshot, widthText, heightText, widthTouched, heightTouched) },
                numericKeyboard,
                parameterError,
                { delta, shift ->
                    cropNumberStep(heightText.value, delta, shift)?.let {
                        heightText.value = it
                        heightTouched.value = true
                        applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched)
                    }
                },
                onReturnToCanvas = { tools.requestCanvasFocus() }
            )
        }
        // A form error is shown before any error about the pending rectangle itself.
        val outputError = parameterError ?: tools.cropOutputError(snapshot)
        if (outputError != null) {
            EditorHoverHint(outputError) {
                Text(
                    outputError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    modifier = Modifier.widthIn(max = 240.dp)
                )
            }
        } else if (displayed != null && mode == EditorCropMode.Ratio) {
            // In Ratio mode the fields hold ratio numbers, so the actual pixel size is shown here
            // instead.
            val w = (displayed.right - displayed.left).roundToInt()
            val h = (displayed.bottom - displayed.top).roundToInt()
            Text("$w × $h px", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // Confirm and cancel only appear once a pending crop exists.
        if (tools.pendingCrop != null) {
            EditorIconButton(Icons.Outlined.Check, "应用裁剪 · Enter", {
                // Re-applies the field text first so unapplied edits are included. Confirmation is
                // requested by incrementing counters, and only when that apply succeeds and the
                // resulting crop has no output error.
                if (applyNumbers(enabled, tools, mode, draftEpoch, snapshot, widthText, heightText, widthTouched, heightTouched) &&
                    tools.cropOutputError(snapshot) == null
                ) {
                    tools.confirmCropRequest += 1
                    tools.focusCanvasRequest += 1
                }
            }, enabled && outputError == null, modifier = Modifier.size(28.dp), iconSize = 14.dp)
            EditorIconButton(Icons.Outlined.Close, "取消裁剪 · Esc", {
                tools.cancelCropDraft()
                tools.focusCanvasRequest += 1
            }, enabled, modifier = Modifier.size(28.dp), iconSize = 14.dp)
        }
    }
}

/**
 * Whole values print without a fraction: 16f gives "16" and 1.5f gives "1.5".
 */
private fun cropNumber(value: Float): String = if (value == value.toInt().toFloat()) value.toInt().toString() else value.toString()

/** Ratio numbers of the current preset; Original uses the document size. */
internal fun EditorToolState.cropRatioNumbers(snapshot: EditorSnapshot): Pair<Float, Float> =
    when (cropRatioPreset) {
        // Original uses the document size, so a 1920 × 1080 document gives the ratio 1920 : 1080.
        EditorCropRatioPreset.Original -> snapshot.width.toFloat() to snapshot.height.toFloat()
        // Custom reads the numbers stored by applyNumbers or changePreset.
        EditorCropRatioPreset.Custom -> cropRatioWidth to cropRatioHeight
        else -> cropRatioPreset.run { width to height }
    }

/**
 * Width over height, for example 4 : 3 gives about 1.333. Null in Free and Pixels modes means the
 * aspect is not constrained.
 */
internal fun EditorToolState.cropAspect(snapshot: EditorSnapshot): Float? =
    if (cropMode == EditorCropMode.Ratio) cropRatioNumbers(snapshot).run { first / second } else null

/**
 * Returns an error message for the typed numbers, or null when they can be applied in this mode; a
 * null width or height is always an error.
 */
private fun cropNumbersError(
    mode: EditorCropMode,
    width: Float?,
    height: Float?,
    snapshot: EditorSnapshot
): String? {
    if (width == null || height == null) return "宽、高须为有效正数。"
    if (mode == EditorCropMode.Ratio) {
        // Each ratio number is capped at 100000.
        if (width > 100_000f || height > 100_000f) return "比例数值不能超过 100000。"
        // Limits for a 1000 × 500 document: the smallest ratio is 1/500 (1 px wide at full height)
        // and the largest is 1000 (full width, 1 px tall). Any ratio outside this range cannot fit
        // a frame of at least 1 × 1 px.
        val value = width / height
        val minimumRatio = 1f / snapshot.height
        val maximumRatio = snapshot.width.toFloat()
        if (!value.isFinite() || value < minimumRatio || value > maximumRatio) {
            return "此比例在原图内不足 1 像素，请调整比例。"
        }
    } else if (
        width != width.toInt().toFloat() ||
        height != height.toInt().toFloat()
    ) {
        // Free and Pixels need whole numbers, so "12.5" is rejected here before the size check.
        return "裁剪宽、高须为整数像素。"
    } else if (
        width > snapshot.width || height > snapshot.height
    ) {
        // Sizes may equal the document size but not exceed it.
        return "尺寸超出原图，最大 ${snapshot.width} × ${snapshot.height} px。"
    }
    return null
}

/**
 * Error that blocks confirming the pending crop, or null when the pending crop can be applied.
 */
internal fun EditorToolState.cropOutputError(snapshot: EditorSnapshot): String? {
    // The form's validity is checked first; a generic message is used if no specific error text is
    // stored.
    if (!cropParametersValid) return cropParameterError ?: "请先修正裁剪参数。"
    // Having no pending crop is not an error; the confirm button is simply not shown.
    val bounds = pendingCrop ?: return null
    // Rejects non-finite edges and frames less than 1 px wide or tall.
    if (!bounds.left.isFinite() || !bounds.top.isFinite() || !bounds.right.isFinite() || !bounds.bottom.isFinite() || bounds.right - bounds.left < 1f || bounds.bottom - bounds.top < 1f) {
        return "裁剪框超出原图，请重新设置范围。"
    }
    // Every edge must lie within 0..width and 0..height of the document.
    if (bounds.left < 0f || bounds.top < 0f || bounds.right > snapshot.width || bounds.bottom > snapshot.height) {
        return "裁剪框超出原图，请重新设置范围。"
    }
    // In Pixels mode the rounded frame size must equal the stored pixel size. Applying 300 px
    // while the frame is still 250 px wide blocks confirming.
    if (cropMode == EditorCropMode.Pixels &&
        ((bounds.right - bounds.left).roundToInt() != cropPixelWidth ||
            (bounds.bottom - bounds.top).roundToInt() != cropPixelHeight)
    ) {
        return "裁剪框与宽高参数不一致，请重新应用尺寸。"
    }
    return null
}

internal fun EditorToolState.cropCommand(snapshot: EditorSnapshot): EditorCommand? {
    // Returns null if the document's revision changed since the draft was stamped, even when the
    // frame itself is valid.
    if (cropOutputError(snapshot) != null || pendingCropRevision != snapshot.revision) return null
    val bounds = pendingCrop ?: return null
    // Edges are rounded one at a time: Rect(10.4, 20.6, 110.4, 70.6) becomes crop(10, 21, 100,
    // 50).
    return EditorCommands.crop(
        bounds.left.roundToInt(),
        bounds.top.roundToInt(),
        (bounds.right - bounds.left).roundToInt(),
        (bounds.bottom - bounds.top).roundToInt()
    )
}

/**
 * The whole document in document pixels; it is the fallback whenever there is no pending crop.
 */
internal fun cropDocumentBounds(snapshot: EditorSnapshot): Rect =
    Rect(0f, 0f, snapshot.width.toFloat(), snapshot.height.toFloat())

/**
 * Centers a width × height frame on center, rounds it to whole pixels and shifts it back inside
 * the document. For a 1000 × 800 document, center (50, 400) and size 200 × 100: left rounds to -50
 * and is clamped to 0, top is 350, giving Rect(0, 350, 200, 450). Sizes outside 1..document size
 * return null.
 */
private fun cropFrame(center: Offset, width: Int, height: Int, snapshot: EditorSnapshot): Rect? {
    if (width !in 1..snapshot.width || height !in 1..snapshot.height) return null
    val left = (center.x - width / 2f).roundToInt().coerceIn(0, snapshot.width - width)
    val top = (center.y - height / 2f).roundToInt().coerceIn(0, snapshot.height - height)
    return Rect(left.toFloat(), top.toFloat(), (left + width).toFloat(), (top + height).toFloat())
}

/**
 * Keeps the reference's width where possible and derives the height from the ratio. For a 1000 ×
 * 500 document and ratio 16/9, the widest fitting frame is min(1000, 888.9) = 888.9. A 600 px
 * reference stays 600 wide and gets round(337.5) = 338 px of height, centered on the reference.
 */
private fun cropRatioFrame(reference: Rect, ratio: Float, snapshot: EditorSnapshot): Rect? {
    if (!ratio.isFinite() || ratio <= 0f) return null
    val largestFittingWidth = min(snapshot.width.toFloat(), snapshot.height * ratio)
    val width = min(reference.right - reference.left, largestFittingWidth)
    return cropFrame(
        reference.center,
        width.roundToInt().coerceAtLeast(1),
        (width / ratio).roundToInt().coerceAtLeast(1),
        snapshot
    )
}

/** Crop frame for a drag from start to end, moving or resizing initial through handle when given. */
internal fun cropGestureFrame(tools: EditorToolState, snapshot: EditorSnapshot, start: Offset, end: Offset, initial: Rect?, handle: EditorTransformHandle?, shift: Boolean): Rect? {
    // While the form is invalid, drags produce no frame, so the crop stays where it was.
    if (!tools.cropParametersValid) return null
    if (tools.cropMode == EditorCropMode.Pixels) {
        // Pixels mode keeps the size fixed. An existing frame moves by the drag delta; a new one
        // is centered on the pointer.
        val center = if (initial != null) initial.center + end - start else end
        return cropFrame(center, tools.cropPixelWidth, tools.cropPixelHeight, snapshot)
    }
    // Dragging the body without a handle moves the frame and keeps its rounded size.
    if (initial != null && handle == null) return cropFrame(initial.center + end - start, (initial.right - initial.left).roundToInt(), (initial.bottom - initial.top).roundToInt(), snapshot)
    // Ratio mode uses its fixed aspect. Otherwise shift locks the aspect to the initial frame, or
    // to a square for a new frame, and without shift the aspect is free.
    val ratio = tools.cropAspect(snapshot) ?: if (shift) initial?.let { (it.right - it.left) / (it.bottom - it.top) } ?: 1f else null
    // The sign tells which way each axis grows from the anchor. It comes from the handle, or from
    // the drag direction for a new frame. A sign of 0 means that axis is not resized by the drag.
    val xSign = handle?.horizontal ?: if (end.x < start.x) -1 else 1
    val ySign = handle?.vertical ?: if (end.y < start.y) -1 else 1
    // The edge opposite the handle stays fixed, and an axis with sign 0 stays fixed at its center.
    // A new frame is anchored at the drag start, clamped into the document.
    val anchor = initial?.let {
        Offset(if (xSign == -1) it.right else if (xSign == 1) it.left else it.center.x, if (ySign == -1) it.bottom else if (ySign == 1) it.top else it.center.y)
    } ?: Offset(start.x.coerceIn(0f, snapshot.width.toFloat()), start.y.coerceIn(0f, snapshot.height.toFloat()))
    // The handle's own position is moved by the drag delta, so a grab slightly off the handle does
    // not make the edge jump to the pointer.
    val pointer = initial?.let { handle?.position(it) }?.let { it + end - start } ?: end
    // Each size is measured from the anchor in the sign's direction and is at least 1. An axis
    // with sign 0 keeps the initial frame's extent.
    var width = if (xSign == 0) initial!!.right - initial.left else ((pointer.x - anchor.x) * xSign).coerceAtLeast(1f)
    var height = if (ySign == 0) initial!!.bottom - initial.top else ((pointer.y - anchor.y) * ySign).coerceAtLeast(1f)
    // The side that is short for the ratio grows to match. With ratio 2, a width of 300 and a
    // height of 100, 300/100 > 2, so the height becomes 150.
    if (ratio != null) when {
        xSign == 0 -> width = height * ratio
        ySign == 0 -> height = width / ratio
        width / height > ratio -> height = width / ratio
        else -> width = height * ratio
    }
    // Room available from the anchor. A sign of 0 grows both ways around the anchor, so it gets
    // twice the distance to the nearer edge: an anchor at x = 300 in a 1000 px document allows
    // 600.
    val maxWidth = when (xSign) { -1 -> anchor.x; 1 -> snapshot.width - anchor.x; else -> 2f * min(anchor.x, snapshot.width - anchor.x) }
    val maxHeight = when (ySign) { -1 -> anchor.y; 1 -> snapshot.height - anchor.y; else -> 2f * min(anchor.y, snapshot.height - anchor.y) }
    // An anchor on the document's border leaves no room for a frame in that direction, so no frame
    // is returned.
    if (maxWidth < 1f || maxHeight < 1f) return null
    // Free frames clamp each axis separately. Ratio frames shrink both sides by one factor: 500 ×
    // 250 with room 400 × 1000 scales by 0.8 to 400 × 200.
    if (ratio == null) { width = min(width, maxWidth); height = min(height, maxHeight) }
    else { val scale = min(1f, min(maxWidth / width, maxHeight / height)); width *= scale; height *= scale }
    val pixelWidth = width.roundToInt().coerceIn(1, snapshot.width)
    val pixelHeight = height.roundToInt().coerceIn(1, snapshot.height)
    // The center is offset from the anchor by half the rounded size in the sign's direction;
    // cropFrame then rounds and clamps the final rectangle.
    val centerX = anchor.x + xSign * pixelWidth / 2f
    val centerY = anchor.y + ySign * pixelHeight / 2f
    return cropFrame(Offset(centerX, centerY), pixelWidth, pixelHeight, snapshot)
}

/**
 * Unparseable text returns null, so the step does nothing. Shift steps by 10. The result is not
 * range-checked here: "1" stepped down gives "0", which applyNumbers then rejects.
 */
private fun cropNumberStep(text: String, delta: Int, shift: Boolean): String? {
    val value = text.trim().toFloatOrNull()?.takeIf(Float::isFinite) ?: return null
    return cropNumber(value + delta * if (shift) 10f else 1f)
}

/**
 * Free shows the displayed frame's rounded size, or the whole document when there is none; Pixels
 * shows the stored pixel size; Ratio shows the preset's numbers.
 */
private fun numbersFor(mode: EditorCropMode, displayed: Rect?, snapshot: EditorSnapshot, tools: EditorToolState): Pair<String, String> =
    when (mode) {
        EditorCropMode.Free -> (displayed?.let { (it.right - it.left).roundToInt() } ?: snapshot.width).toString() to (displayed?.let { (it.bottom - it.top).roundToInt() } ?: snapshot.height).toString()
        EditorCropMode.Pixels -> tools.cropPixelWidth.toString() to tools.cropPixelHeight.toString()
        EditorCropMode.Ratio -> tools.cropRatioNumbers(snapshot).run { cropNumber(first) to cropNumber(second) }
    }

/** Resets both fields to the current draft's numbers and clears the form error. */
internal fun restoreNumbers(tools: EditorToolState, mode: EditorCropMode, displayed: Rect?, snapshot: EditorSnapshot, widthText: MutableState<String>, heightText: MutableState<String>, widthTouched: MutableState<Boolean>, heightTouched: MutableState<Boolean>) {
    // displayed is the rectangle captured in the calling composition, so Free mode restores to the
    // size shown at that moment.
    val numbers = numbersFor(mode, displayed, snapshot, tools)
    widthText.value = numbers.first
    heightText.value = numbers.second
    widthTouched.value = false
    heightTouched.value = false
    // The form is marked valid directly because the fields now hold the current draft's own
    // numbers.
    tools.cropParametersValid = true
    tools.cropParameterError = null
}

/**
 * Returns true only when a new pendingCrop was stored and the fields were rewritten.
 */
private fun applyNumbers(enabled: Boolean, tools: EditorToolState, mode: EditorCropMode, draftEpoch: Int, snapshot: EditorSnapshot, widthText: MutableState<String>, heightText: MutableState<String>, widthTouched: MutableState<Boolean>, heightTouched: MutableState<Boolean>): Boolean {
    // Ignores the call if the tool, the mode or the draft epoch changed since the calling
    // composition captured them.
    if (!enabled || tools.tool != EditorTool.Crop || tools.cropMode != mode || tools.cropDraftResetRequest != draftEpoch) return false
    val width = widthText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() && it > 0f }
    val height = heightText.value.trim().toFloatOrNull()?.takeIf { it.isFinite() && it > 0f }
    val error = cropNumbersError(mode, width, height, snapshot)
    // The flags are written before the early return, so an error shows up even when nothing is
    // applied.
    tools.cropParametersValid = error == null
    tools.cropParameterError = error
    if (error != null || width == null || height == null) return false
    // The current pending crop, or the whole document, gives the center used in Free and Pixels
    // modes.
    val current = tools.pendingCrop ?: cropDocumentBounds(snapshot)
    val next = if (mode == EditorCropMode.Ratio) {
        // An existing reference is kept, so a round trip such as 16:9 → 1:1 → 16:9 returns to the
        // reference's width instead of the narrowed one.
        tools.cropReferenceBounds = tools.cropReferenceBounds ?: current; tools.cropRatioWidth = width; tools.cropRatioHeight = height
        // Numbers that differ from the active preset switch it to Custom. Matching numbers,
        // including those just stored for Custom, keep the preset.
        tools.cropRatioNumbers(snapshot).let { if (width != it.first || height != it.second) tools.cropRatioPreset = EditorCropRatioPreset.Custom }
        cropRatioFrame(tools.cropReferenceBounds!!, width / height, snapshot)
    } else {
        // Only Pixels mode stores the size; cropNumbersError has already made sure it is whole.
        if (mode == EditorCropMode.Pixels) { tools.cropPixelWidth = width.toInt(); tools.cropPixelHeight = height.toInt() }
        val actualWidth = width.roundToInt()
        val actualHeight = height.roundToInt()
        cropFrame(current.center, actualWidth, actualHeight, snapshot)
    } ?: return false
    tools.apply {
        pendingCrop = next
        pendingCropRevision = snapshot.revision
        // In Free and Pixels modes, the new frame becomes the reference for a later switch to
        // Ratio.
        if (mode != EditorCropMode.Ratio) cropReferenceBounds = next
    }
    // Normalize the fields to the applied numbers.
    widthText.value = cropNumber(width)
    heightText.value = cropNumber(height)
    // Clearing touched stops the touched-only apply callback from running again for the same text.
    widthTouched.value = false; heightTouched.value = false
    return true
}

private fun changeMode(enabled: Boolean, tools: EditorToolState, snapshot: EditorSnapshot, next: EditorCropMode) {
    // Choosing the mode that is already active does nothing.
    if (!enabled || next == tools.cropMode) return
    // The reference is taken from the crop as it was before the switch.
    val reference = tools.pendingCrop ?: cropDocumentBounds(snapshot)
    tools.cropReferenceBounds = reference
    tools.cropMode = next
    // Clear the previous mode's form error.
    tools.cropParametersValid = true
    tools.cropParameterError = null
    when (next) {
        EditorCropMode.Free -> Unit
        EditorCropMode.Pixels -> {
            // The Pixels size comes from the current crop, or 80% of the document when there is
            // none: 1000 × 800 gives 800 × 640, never less than 1.
            tools.cropPixelWidth = tools.pendingCrop?.run { (right - left).roundToInt() } ?: (snapshot.width * 0.8f).roundToInt().coerceAtLeast(1)
            tools.cropPixelHeight = tools.pendingCrop?.run { (bottom - top).roundToInt() } ?: (snapshot.height * 0.8f).roundToInt().coerceAtLeast(1)
            // The new frame is centered on the current crop, or on the document's center.
            tools.pendingCrop = cropFrame(tools.pendingCrop?.center ?: cropDocumentBounds(snapshot).center, tools.cropPixelWidth, tools.cropPixelHeight, snapshot)
        }
        // cropAspect cannot be null here because the mode has just been set to Ratio.
        EditorCropMode.Ratio -> tools.pendingCrop = cropRatioFrame(tools.cropReferenceBounds!!, tools.cropAspect(snapshot)!!, snapshot)
    }
    // Free mode leaves pendingCrop and its revision unchanged; the revision is only stamped when a
    // frame exists.
    if (tools.pendingCrop != null) tools.pendingCropRevision = snapshot.revision
    // Incrementing the epoch re-keys the remembered field text and touched flags in
    // EditorCropOptions, and makes applyNumbers ignore callbacks from the earlier draft.
    tools.apply { cropDraftResetRequest += 1 }
}

private fun changePreset(enabled: Boolean, tools: EditorToolState, snapshot: EditorSnapshot, next: EditorCropRatioPreset) {
    // Neither the mode nor whether the preset actually changed is checked; choosing the same
    // preset still rebuilds the frame.
    if (!enabled) return
    // Carry the current ratio over as the Custom ratio.
    val old = tools.cropRatioNumbers(snapshot)
    tools.cropRatioWidth = old.first
    tools.cropRatioHeight = old.second
    tools.cropRatioPreset = next
    // An existing reference is reused, so changing presets repeatedly sizes every frame from the
    // same reference.
    tools.cropReferenceBounds = tools.cropReferenceBounds ?: (tools.pendingCrop ?: cropDocumentBounds(snapshot))
    tools.pendingCrop = cropRatioFrame(tools.cropReferenceBounds!!, tools.cropAspect(snapshot)!!, snapshot)
    // The revision is cleared when the new ratio yields no frame.
    tools.pendingCropRevision = if (tools.pendingCrop != null) snapshot.revision else null
    tools.cropParametersValid = true
    tools.cropParameterError = null
    // The epoch is incremented so the fields reseed from the new preset's numbers.
    tools.cropDraftResetRequest += 1
}

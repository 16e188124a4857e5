package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

// Helpers of the editor color dialog: picker and hex-field updates, the confirm
// action, swatch drawing and the callbacks of the picker controls.

private fun canonicalEditorColorChannel(value: Float): Int = (value.coerceIn(0f, 1f) * 255f).roundToInt()

// Stores the new picker color and mirrors it into the hex field with the caret at the end.
private fun updateEditorForegroundPicker(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: EditorPickerColor,
) {
    picker.value = next
    val value = canonicalEditorColor(next.color)
    // Rewriting the field with the caret at the end keeps typing going after the last character.
    hex.value = TextFieldValue(value, selection = TextRange(value.length))
}

// Applies the hex value only when no text is being composed and every field is valid.
internal fun confirmEditorForeground(
    validity: SnapshotStateMap<String, Boolean>,
    background: Boolean,
    tools: EditorToolState,
    onDismiss: () -> Unit,
    hex: MutableState<TextFieldValue>,
) {
    // Nothing is applied while the IME is still composing text or while any HSB, RGB or alpha
    // field is flagged invalid, and the dialog stays open.
    if (hex.value.composition != null || validity.values.any { !it }) return
    // Text that does not parse also leaves the dialog open, without applying anything.
    val parsed = parseEditorColorValue(hex.value.text) ?: return
    if (background) tools.setBackgroundColorHex(canonicalEditorColor(parsed)) else
        tools.setColorHex(canonicalEditorColor(parsed))
    onDismiss()
}

private fun DrawScope.drawEditorColorSwatchCanvas(settings: EditorDisplaySettings, color: Color, border: Color) {
    // The grid is drawn first so a translucent color shows over it, and the border is drawn last
    // so it stays on top.
    drawEditorTransparencyGrid(Offset.Zero, size, settings.gridSize.cellSizeDp.dp.toPx(), settings.gridColors.colors)
    drawRect(color)
    drawRect(border, style = Stroke(1.dp.toPx()))
}

private fun DisposableEffectScope.EditorForegroundDialogOnDispose(input: EditorCanvasInput): DisposableEffectResult {
    input.attach()
    // Attach and detach are paired, so the input is released when the dialog leaves composition.
    return onDispose { input.detach() }
}

private fun updateSaturationBrightness(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    saturation: Float,
    brightness: Float,
) {
    updateEditorForegroundPicker(picker, hex, picker.value.copy(saturation = saturation, brightness = brightness))
}

private fun setNonTextFocused(nonTextFocused: MutableState<Boolean>, focused: Boolean) {
    nonTextFocused.value = focused
}

private fun updateHueFromSlider(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: Float,
) {
    updateEditorForegroundPicker(picker, hex, picker.value.copy(hue = next))
}

private fun SemanticsPropertyReceiver.newColorDescription(selected: Color) {
    contentDescription = "新的颜色 " + canonicalEditorColor(selected)
}

private fun SemanticsPropertyReceiver.resetColorDescription(initial: Color) {
    contentDescription = "恢复当前颜色 " + canonicalEditorColor(initial)
}

private fun resetEditorForegroundPicker(
    initial: Color,
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    resetVersion: MutableIntState,
) {
    updateEditorForegroundPicker(picker, hex, editorPickerColor(initial))
    // The counter goes up on every reset, even when the color was already the initial one.
    resetVersion.intValue = resetVersion.intValue + 1
}

@Composable
private fun EditorForegroundResetSwatch(initial: Color) {
    EditorColorSwatch(initial, Modifier.fillMaxSize())
}

// Hue is taken as is, saturation and brightness arrive as percentages.
private fun updateHsbChannel(
    index: Int,
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: Float,
) {
    val color = when (index) {
        0 -> picker.value.copy(hue = next)
        // Percent to fraction: 50 becomes 0.5. Hue is not scaled.
        1 -> picker.value.copy(saturation = next / 100)
        else -> picker.value.copy(brightness = next / 100)
    }
    updateEditorForegroundPicker(picker, hex, color)
}

private fun SemanticsPropertyReceiver.hsbSliderDescription(index: Int) {
    // An index outside 0..2 throws.
    contentDescription = listOf("色相 H", "饱和度 S", "亮度 B")[index]
}

private fun SnapshotStateMap<String, Boolean>.setHsbValidity(index: Int, valid: Boolean) {
    // Each channel has its own key, so confirm is blocked while any one of them is invalid.
    this["hsb-$index"] = valid
}

// Channel values arrive in 0..255 and replace one of the red, green or blue components.
private fun updateRgbChannel(
    index: Int,
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: Float,
) {
    val current = picker.value.color
    val channels = floatArrayOf(current.red, current.green, current.blue)
    // The index must be 0, 1 or 2. Values are scaled from 0..255 to 0..1, so 128 becomes about
    // 0.502. Alpha is kept from the current color.
    channels[index] = next / 255
    updateEditorForegroundPicker(
        picker,
        hex,
        picker.value.withColor(
            Color(
                channels[0], channels[1],
                channels[2], current.alpha,
            ),
        ),
    )
}

private fun SemanticsPropertyReceiver.rgbSliderDescription(index: Int) {
    contentDescription = listOf("红 R", "绿 G", "蓝 B")[index]
}

private fun SnapshotStateMap<String, Boolean>.setRgbValidity(index: Int, valid: Boolean) {
    this["rgb-$index"] = valid
}

private fun updateAlpha(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    percent: Float,
) {
    // Percent to fraction: 25 becomes 0.25.
    updateEditorForegroundPicker(picker, hex, picker.value.copy(alpha = percent / 100))
}

private fun SnapshotStateMap<String, Boolean>.setAlphaValidity(valid: Boolean) {
    this["alpha"] = valid
}

// Keeps the typed text and moves the picker only when the text parses as a color.
private fun updateFromHexField(
    hex: MutableState<TextFieldValue>,
    picker: MutableState<EditorPickerColor>,
    next: TextFieldValue,
) {
    // The raw text is kept even when it does not parse, so a half-typed value stays in the field.
    // This path skips updateEditorForegroundPicker, which would overwrite the text with the
    // canonical form.
    hex.value = next
    parseEditorColorValue(next.text)?.let {
        picker.value = picker.value.withColor(it)
    }
}

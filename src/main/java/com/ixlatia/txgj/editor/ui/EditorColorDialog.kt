/*
 * Holds the editor's hex colour format and the dialog that edits a tool's foreground or background
 * colour. parseEditorColorValue reads #RRGGBB or #RRGGBBAA, and canonicalEditorColor writes
 * colours back in that form, so a value can be parsed, shown and stored as the same text. The
 * dialog keeps two linked states: an EditorPickerColor driven by the plane, the hue slider and the
 * numeric fields, and a hex TextFieldValue. Every picker-side change goes through
 * updateEditorForegroundPicker, which rewrites the hex text, while hex typing moves the picker
 * only when the text parses. Each numeric field reports its validity into a shared map, and
 * confirmEditorForeground writes the canonical hex into the tool state only when that map and the
 * hex text allow it.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * Trims whitespace and strips one leading '#', then accepts exactly six or eight hex digits; any
 * other length or character gives null.
 */
fun parseEditorColorValue(value: String): Color? {
    val hex = value.trim().removePrefix("#")
    if (hex.length != 6 && hex.length != 8) return null

    // toLongOrNull accepts a leading sign, so this digit-only check is what rejects input such as
    // "-12345".
    if (hex.any { char -> char !in "0123456789abcdefABCDEF" }) return null
    // A Long is used because eight digits can exceed Int.MAX_VALUE.
    val argb = hex.toLongOrNull(16) ?: return null
    // Six digits are RRGGBB (opaque); eight digits are RRGGBBAA and get reordered to AARRGGBB.
    val colorArgb =
        if (hex.length == 6) {
            // Six digits get full alpha: "#336699" gives 0x336699 or 0xFF000000 = 0xFF336699.
            0xff000000L or argb
        } else {
            // For "#33669980", argb is 0x33669980, rgb becomes 0x336699 and alpha 0x80, so
            // colorArgb is 0x80336699.
            val rgb = (argb ushr 8) and 0x00ffffffL
            val alpha = argb and 0xffL
            (alpha shl 24) or rgb
        }
    // toInt keeps the low 32 bits, so an alpha of 0x80 or more gives a negative Int, which
    // Color(Int) still reads as ARGB bits.
    return Color(colorArgb.toInt())
}

/**
 * Formats upper-case hex that parseEditorColorValue reads back. Each channel is clamped to 0..1,
 * scaled by 255 and rounded, so an alpha of 0.5 gives 127.5, rounded to 128, written as "80".
 */
fun canonicalEditorColor(color: Color): String {
    val red = canonicalEditorColorChannel(color.red)
    val green = canonicalEditorColorChannel(color.green)
    val blue = canonicalEditorColorChannel(color.blue)
    val alpha = canonicalEditorColorChannel(color.alpha)
    val rgb = "#%02X%02X%02X".format(red, green, blue)
    // The alpha suffix is dropped only when alpha rounds to 255, that is when it is at least
    // 254.5/255. For example, opaque #336699 stays six digits.
    return if (alpha == 255) {
        rgb
    } else {
        rgb + "%02X".format(alpha)
    }
}

/**
 * Draws a colour on the transparency grid with a thin outline, so translucent colours show what
 * lies beneath them.
 */
@Composable
fun EditorColorSwatch(
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Theme colours and the composition local are read here, in composition, and passed into the
    // draw lambda.
    val borderColor = MaterialTheme.colorScheme.outlineVariant
    val settings = LocalEditorDisplaySettings.current
    Canvas(modifier) {
        drawEditorColorSwatchCanvas(settings, color, borderColor)
    }
}

// The editor colour dialog: the dialog frame, its key handling and the surface that
// hosts the dialog's content.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditorForegroundDialog(tools: EditorToolState, background: Boolean, onDismiss: () -> Unit) {
    // Seeded once with the tool's current colour in canonical form. It has no remember keys, so
    // the typed text survives recompositions and resets while the dialog stays composed.
    val hex = remember { mutableStateOf(TextFieldValue(canonicalEditorColor(if (background) tools.backgroundColor else tools.color))) }
    // Collects per-field validity under the keys "hsb-0..2", "rgb-0..2" and "alpha". An empty map
    // counts as valid, because all() on no values is true.
    val validity: SnapshotStateMap<String, Boolean> = remember { mutableStateMapOf() }
    // Incremented by the reset swatch. It is used as a remember key below and passed to the
    // numeric fields as resetVersion.
    val resetVersion = remember { mutableIntStateOf(0) }
    // Recomputed when the target, either stored hex value or the reset counter changes.
    // resolveInitialEditorColor prefers the hex text when it parses, so after a reset it reads the
    // canonical text that the reset has just written.
    val initial = remember(background, tools.colorHex, tools.backgroundColorHex, resetVersion.intValue) { resolveInitialEditorColor(hex, tools, background) }
    // Keyed on the same inputs as initial, so a payload change or a reset throws away any picker
    // adjustment and restarts it from initial.
    val picker = remember(background, tools.colorHex, tools.backgroundColorHex, resetVersion.intValue) { mutableStateOf(editorPickerColor(initial)) }
    // Rekeyed on the target and on reset. The plane and hue slider write into it through
    // setNonTextFocused when their focus changes.
    val nonTextFocused = remember(background, resetVersion.intValue) { mutableStateOf(false) }
    val planeFocus = remember(background, resetVersion.intValue) { FocusRequester() }
    // Alpha is kept, so translucent colours are offered.
    val selected = picker.value.color
    // Drives the hex error message, the status line and, together with the field validity, whether
    // the confirm button is enabled.
    val validHex = isValidHtmlTextColor(hex.value.text)
    // dismissOnBackPress is off, and usePlatformDefaultWidth is off so that the fixed 560dp width
    // applies. The key handler gets the same state that confirmEditorForeground uses.
    BasicAlertDialog(properties = DialogProperties(dismissOnBackPress = false, usePlatformDefaultWidth = false), onDismissRequest = onDismiss, modifier = Modifier.width(560.dp).onKeyEvent(remember(onDismiss, validity, background, tools) { EditorForegroundKeyHandler(onDismiss, hex, validity, background, tools) })) {
        // valid is true only when the hex text parses and no field has reported itself invalid.
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.surface) { EditorForegroundDialogContent(
            background = background,
            planeFocus = planeFocus,
            pickerState = picker,
            hexState = hex,
            nonTextFocusedState = nonTextFocused,
            selected = selected,
            validity = validity,
            tools = tools,
            onDismiss = onDismiss,
            validHex = validHex,
            initial = initial,
            resetVersionState = resetVersion,
            valid = validHex && validity.values.all { it }
        ) }
    }
}

/**
 * Layout sizes of the dialog. With a 292dp plane row, an 8dp gap and a 28dp hue slider, the square
 * plane gets 256dp, which matches the slider's 256dp height.
 */
private val EditorForegroundPickerPadding = 20.dp
private val EditorForegroundActionGap = 12.dp
private val EditorForegroundWorkspaceGap = 16.dp
private val EditorForegroundPlaneWidth = 292.dp
private val EditorForegroundComparisonSwatchHeight = 40.dp
private val EditorForegroundComparisonButtonHeight = 40.dp
private val EditorForegroundControlGap = 8.dp
private val EditorForegroundFieldGap = 4.dp

/**
 * Lays out the title, the colour plane with its hue slider, the new and current comparison
 * swatches, the HSB and RGB fields, the opacity and hex fields, a status line and the action
 * buttons. Every field's submit and the confirm button call confirmEditorForeground with the same
 * state.
 */
@Composable
private fun EditorForegroundDialogContent(
    background: Boolean,
    planeFocus: FocusRequester,
    pickerState: MutableState<EditorPickerColor>,
    hexState: MutableState<TextFieldValue>,
    nonTextFocusedState: MutableState<Boolean>,
    selected: Color,
    validity: SnapshotStateMap<String, Boolean>,
    tools: EditorToolState,
    onDismiss: () -> Unit,
    validHex: Boolean,
    initial: Color,
    resetVersionState: MutableIntState,
    valid: Boolean,
) {
    Column(
        modifier = Modifier.padding(EditorForegroundPickerPadding),
        verticalArrangement = Arrangement.spacedBy(EditorForegroundActionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title tells whether the background or the foreground colour is being edited.
        Text(
            if (background) "拾色器 · 背景色" else "拾色器 · 前景色",
            style = MaterialTheme.typography.titleMedium,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(EditorForegroundWorkspaceGap),
                verticalAlignment = Alignment.Top,
            ) {
                Row(
                    modifier = Modifier.width(EditorForegroundPlaneWidth),
                    horizontalArrangement = Arrangement.spacedBy(EditorForegroundControlGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The plane shows the current hue and reports saturation and brightness
                    // together. Each report passes through updateEditorForegroundPicker, so the
                    // hex text follows the plane.
                    EditorColorPlane(
                        hue = pickerState.value.hue,
                        saturation = pickerState.value.saturation,
                        brightness = pickerState.value.brightness,
                        onChange = remember {
                            { s, b -> updateSaturationBrightness(pickerState, hexState, s, b) }
                        },
                        modifier = Modifier.weight(1f).aspectRatio(1f).focusRequester(planeFocus),
                        onFocusChange = remember { { setNonTextFocused(nonTextFocusedState, it) } },
                    )
                    // Changing the hue keeps saturation, brightness and alpha, and mirrors the
                    // result into the hex text.
                    EditorHueSlider(
                        hue = pickerState.value.hue,
                        onChange = remember {
                            { h -> updateHueFromSlider(pickerState, hexState, h) }
                        },
                        modifier = Modifier.width(28.dp).height(256.dp),
                        onFocusChange = remember { { setNonTextFocused(nonTextFocusedState, it) } },
                    )
                }
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(EditorForegroundControlGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("新的", style = MaterialTheme.typography.labelSmall)
                            // The new-colour swatch shows the picker colour, alpha included. Its
                            // description is rebuilt when selected changes.
                            EditorColorSwatch(
                                selected,
                                Modifier.fillMaxWidth().height(EditorForegroundComparisonSwatchHeight).semantics(
                                    properties = remember<SemanticsPropertyReceiver.() -> Unit>(selected) {
                                        { newColorDescription(selected) }
                                    },
                                ),
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("当前", style = MaterialTheme.typography.labelSmall)
                            // Clicking the current-colour swatch restores the colour the dialog
                            // started from.
                            Surface(
                                shape = MaterialTheme.shapes.extraSmall,
                                modifier = Modifier.fillMaxWidth().height(EditorForegroundComparisonButtonHeight).semantics(
                                    properties = remember<SemanticsPropertyReceiver.() -> Unit> {
                                        { resetColorDescription(initial) }
                                    },
                                ),
                                onClick = remember {
                                    {
                                        // The reset writes the picker and the hex text first and
                                        // then bumps resetVersion, which rekeys initial, the
                                        // picker, the focus state and the numeric fields.
                                        resetEditorForegroundPicker(initial, pickerState, hexState, resetVersionState)
                                    }
                                },
                            ) {
                                EditorForegroundResetSwatch(initial)
                            }
                        }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(EditorForegroundControlGap),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(EditorForegroundFieldGap),
                        ) {
                            // Hue is shown in degrees from 0 to 360, while saturation and
                            // brightness are scaled to percentages and rounded. For example, a
                            // saturation of 0.456 shows as 46.
                            listOf("H", "S", "B").forEachIndexed { index, label ->
                                val value = when (index) {
                                    0 -> pickerState.value.hue
                                    1 -> pickerState.value.saturation * 100
                                    else -> pickerState.value.brightness * 100
                                }
                                // Edits go through updateHsbChannel, and validity is reported
                                // under "hsb-" plus the index.
                                EditorNumericField(
                                    label = label,
                                    value = value.roundToInt().toFloat(),
                                    onValueChange = remember(index) {
                                        { v -> updateHsbChannel(index, pickerState, hexState, v) }
                                    },
                                    modifier = Modifier.semantics(
                                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(index) {
                                            { hsbSliderDescription(index) }
                                        },
                                    ),
                                    range = 0f..(if (index == 0) 360f else 100f),
                                    suffix = if (index == 0) "°" else "%",
                                    showLabel = true,
                                    onSubmit = remember(validity, background, tools, onDismiss) {
                                        { confirmEditorForeground(validity, background, tools, onDismiss, hexState) }
                                    },
                                    resetVersion = resetVersionState.intValue,
                                    onValidityChange = remember(validity, index) {
                                        { validity.setHsbValidity(index, it) }
                                    },
                                )
                            }
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(EditorForegroundFieldGap),
                        ) {
                            // RGB values come from the selected colour, each channel scaled by 255
                            // and rounded. For example, red 0.2 gives 51.
                            listOf("R", "G", "B").forEachIndexed { index, label ->
                                EditorNumericField(
                                    label = label,
                                    value = floatArrayOf(selected.red, selected.green, selected.blue)[index].times(255).roundToInt().toFloat(),
                                    onValueChange = remember(index) {
                                        { v -> updateRgbChannel(index, pickerState, hexState, v) }
                                    },
                                    modifier = Modifier.semantics(
                                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(index) {
                                            { rgbSliderDescription(index) }
                                        },
                                    ),
                                    range = 0f..255f,
                                    showLabel = true,
                                    onSubmit = remember(validity, background, tools, onDismiss) {
                                        { confirmEditorForeground(validity, background, tools, onDismiss, hexState) }
                                    },
                                    resetVersion = resetVersionState.intValue,
                                    onValidityChange = remember(validity, index) {
                                        { validity.setRgbValidity(index, it) }
                                    },
                                )
                            }
                        }
                    }
                    // Opacity is shown unrounded as a percentage with one decimal, so alpha 0.5
                    // shows as 50.0. Edits go through updateAlpha.
                    EditorNumericField(
                        label = "不透明度",
                        value = selected.alpha * 100,
                        onValueChange = remember {
                            { v -> updateAlpha(pickerState, hexState, v) }
                        },
                        range = 0f..100f,
                        suffix = "%",
                        decimals = 1,
                        showLabel = true,
                        onSubmit = remember(validity, background, tools, onDismiss) {
                            { confirmEditorForeground(validity, background, tools, onDismiss, hexState) }
                        },
                        resetVersion = resetVersionState.intValue,
                        onValidityChange = remember(validity) {
                            { validity.setAlphaValidity(it) }
                        },
                    )
                    // The hex field keeps whatever is typed, via updateFromHexField, and marks
                    // itself as an error while the text does not parse. Enter runs the same
                    // confirm as the button.
                    EditorCompactField(
                        value = hexState.value,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
                        isError = !validHex,
                        error = if (validHex) null else "请输入6或8位十六进制颜色",
                        onValueChange = remember {
                            { updateFromHexField(hexState, pickerState, it) }
                        },
                        label = "HEX",
                        onEnter = remember(validity, background, tools, onDismiss) {
                            { confirmEditorForeground(validity, background, tools, onDismiss, hexState) }
                        },
                    )
                }
            }
            // Fixed-height line for the validation message, so the layout does not jump.
            Box(modifier = Modifier.fillMaxWidth().height(16.dp)) {
                // A hex error takes priority over field errors, so at most one message shows at a
                // time.
                if (!validHex) {
                    Text(
                        "HEX 请输入6或8位色值，例如 #33669980",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                } else if (validity.values.any { !it }) {
                    Text(
                        "请修正标红的数值",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // Cancel only calls onDismiss and leaves the tool colours untouched.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.height(30.dp),
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text("取消")
            }
            // Disabled while any input is invalid. confirmEditorForeground repeats those checks
            // anyway, so a field submit or Enter cannot bypass them.
            Button(
                modifier = Modifier.height(30.dp),
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(horizontal = 16.dp),
                onClick = remember(validity, background, tools, onDismiss) {
                    { confirmEditorForeground(validity, background, tools, onDismiss, hexState) }
                },
                enabled = valid,
            ) {
                Text("确定")
            }
        }
    }
}

// Helpers of the editor color dialog: picker and hex-field updates, the confirm
// action, swatch drawing and the callbacks of the picker controls.

private fun canonicalEditorColorChannel(value: Float): Int = (value.coerceIn(0f, 1f) * 255f).roundToInt()

// Stores the new picker color and mirrors it into the hex field with the caret at the end.
private fun updateEditorForegroundPicker(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: EditorPickerColor,
) {
    // The picker is set first, and the hex text is then replaced with the canonical form and the
    // caret at the end. A new TextFieldValue has no composition, so any text being composed in the
    // hex field is dropped.
    picker.value = next
    val value = canonicalEditorColor(next.color)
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
    // A non-null composition means an input method is still composing text, so the confirm is
    // ignored until it commits. An invalid field also blocks the confirm.
    if (hex.value.composition != null || validity.values.any { !it }) return
    // If the text does not parse, nothing is written and the dialog stays open.
    val parsed = parseEditorColorValue(hex.value.text) ?: return
    // Writes the canonical form, so " #33669980" is stored as "#33669980" and "#336699FF" as
    // "#336699".
    if (background) tools.backgroundColorHex = canonicalEditorColor(parsed) else
        tools.colorHex = canonicalEditorColor(parsed)
    onDismiss()
}

/**
 * The order matters: first the checker grid sized from the display settings, then the colour over
 * it, then a 1dp outline on top.
 */
private fun DrawScope.drawEditorColorSwatchCanvas(settings: EditorDisplaySettings, color: Color, border: Color) {
    drawEditorTransparencyGrid(Offset.Zero, size, settings.gridSize.cellSizeDp.dp.toPx(), settings.gridColors.colors())
    drawRect(color)
    drawRect(border, style = Stroke(1.dp.toPx()))
}

/**
 * Attaches the canvas input when the effect starts and detaches it when the effect leaves
 * composition.
 */
private fun DisposableEffectScope.EditorForegroundDialogOnDispose(input: EditorCanvasInput): DisposableEffectResult {
    input.attach()
    return onDispose { input.detach() }
}

/**
 * copy keeps hue and alpha and replaces only saturation and brightness before syncing the hex
 * text.
 */
private fun updateSaturationBrightness(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    saturation: Float,
    brightness: Float,
) {
    updateEditorForegroundPicker(picker, hex, picker.value.copy(saturation = saturation, brightness = brightness))
}

/**
 * Records whether the plane or the hue slider holds focus.
 */
private fun setNonTextFocused(nonTextFocused: MutableState<Boolean>, focused: Boolean) {
    nonTextFocused.value = focused
}

/**
 * Replaces only the hue, then syncs the hex text.
 */
private fun updateHueFromSlider(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: Float,
) {
    updateEditorForegroundPicker(picker, hex, picker.value.copy(hue = next))
}

/**
 * The description gives the new colour in canonical hex.
 */
private fun SemanticsPropertyReceiver.newColorDescription(selected: Color) {
    contentDescription = "新的颜色 " + canonicalEditorColor(selected)
}

/**
 * The description names the reset action together with the initial colour's hex.
 */
private fun SemanticsPropertyReceiver.resetColorDescription(initial: Color) {
    contentDescription = "恢复当前颜色 " + canonicalEditorColor(initial)
}

/**
 * The picker is rebuilt from initial through editorPickerColor, the same way the picker is built
 * when first remembered.
 */
private fun resetEditorForegroundPicker(
    initial: Color,
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    resetVersion: MutableIntState,
) {
    updateEditorForegroundPicker(picker, hex, editorPickerColor(initial))
    resetVersion.intValue = resetVersion.intValue + 1
}

/**
 * Fills the clickable surface, so the whole button shows the initial colour.
 */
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
    // Saturation and brightness percentages are divided by 100, so an S of 45 becomes 0.45. The
    // hue is stored unchanged.
    val color = when (index) {
        0 -> picker.value.copy(hue = next)
        1 -> picker.value.copy(saturation = next / 100)
        else -> picker.value.copy(brightness = next / 100)
    }
    updateEditorForegroundPicker(picker, hex, color)
}

/**
 * The index order H, S, B matches the order of the fields.
 */
private fun SemanticsPropertyReceiver.hsbSliderDescription(index: Int) {
    contentDescription = listOf("色相 H", "饱和度 S", "亮度 B")[index]
}

/**
 * Each HSB field writes to its own key, so one field cannot clear another field's error.
 */
private fun SnapshotStateMap<String, Boolean>.setHsbValidity(index: Int, valid: Boolean) {
    this["hsb-$index"] = valid
}

// Channel values arrive in 0..255 and replace one of the red, green or blue components.
private fun updateRgbChannel(
    index: Int,
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    next: Float,
) {
    // Only the edited channel is replaced, and the current alpha is kept. For example, a G of 128
    // becomes 128/255, about 0.502, and the colour is handed to withColor.
    val current = picker.value.color
    val channels = floatArrayOf(current.red, current.green, current.blue)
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

/**
 * The index order R, G, B matches the order of the fields.
 */
private fun SemanticsPropertyReceiver.rgbSliderDescription(index: Int) {
    contentDescription = listOf("红 R", "绿 G", "蓝 B")[index]
}

/**
 * Uses keys separate from the HSB keys, so the B of RGB and the B of HSB do not collide.
 */
private fun SnapshotStateMap<String, Boolean>.setRgbValidity(index: Int, valid: Boolean) {
    this["rgb-$index"] = valid
}

/**
 * The opacity percentage becomes alpha, so 50 gives 0.5, and the other picker fields are carried
 * over by copy.
 */
private fun updateAlpha(
    picker: MutableState<EditorPickerColor>,
    hex: MutableState<TextFieldValue>,
    percent: Float,
) {
    updateEditorForegroundPicker(picker, hex, picker.value.copy(alpha = percent / 100))
}

/**
 * A single key, because there is only one opacity field.
 */
private fun SnapshotStateMap<String, Boolean>.setAlphaValidity(valid: Boolean) {
    this["alpha"] = valid
}

// Keeps the typed text and moves the picker only when the text parses as a color.
private fun updateFromHexField(
    hex: MutableState<TextFieldValue>,
    picker: MutableState<EditorPickerColor>,
    next: TextFieldValue,
) {
    // The raw text is stored first, so partial input such as "#3366" stays visible. The text is
    // not rewritten here, which keeps the caret and any composition where the user left them.
    hex.value = next
    // withColor is used here without going through updateEditorForegroundPicker, so the hex text
    // is not overwritten while the user types.
    parseEditorColorValue(next.text)?.let {
        picker.value = picker.value.withColor(it)
    }
}

/** #RRGGBB or #RRGGBBAA, the forms parseEditorColorValue reads. */
fun isValidHtmlTextColor(value: String): Boolean = parseEditorColorValue(value) != null

/** The dialog starts from the typed hex when it parses, else from the tool's current colour. */
internal fun resolveInitialEditorColor(
    hex: MutableState<TextFieldValue>,
    tools: EditorToolState,
    background: Boolean,
): Color = parseEditorColorValue(hex.value.text) ?: if (background) tools.backgroundColor else tools.color

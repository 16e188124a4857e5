package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

private val EditorForegroundPickerPadding = 20.dp
private val EditorForegroundActionGap = 12.dp
private val EditorForegroundWorkspaceGap = 16.dp
private val EditorForegroundPlaneWidth = 292.dp
private val EditorForegroundComparisonSwatchHeight = 40.dp
private val EditorForegroundComparisonButtonHeight = 40.dp
private val EditorForegroundControlGap = 8.dp
private val EditorForegroundFieldGap = 4.dp

@Composable
private fun EditorForegroundDialogContent(
    background: Boolean,
    planeFocus: FocusRequester,
    pickerState: MutableState<ColorPickerState>,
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
        // The title says whether the dialog edits the background or the foreground colour.
        Text(
            if (background) "拾色器 · 背景色" else "拾色器 · 前景色",
            style = MaterialTheme.typography.titleMedium,
        )
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(EditorForegroundWorkspaceGap),
                verticalAlignment = Alignment.Top,
            ) {
                // The row is fixed at 292dp. After the 8dp gap and the 28dp slider, the weighted
                // square plane gets 256dp each way, which matches the slider's 256dp height.
                Row(
                    modifier = Modifier.width(EditorForegroundPlaneWidth),
                    horizontalArrangement = Arrangement.spacedBy(EditorForegroundControlGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The plane and the hue slider both write focus into the same
                    // nonTextFocusedState.
                    EditorColorPlane(
                        hue = pickerState.value.hue,
                        saturation = pickerState.value.saturation,
                        brightness = pickerState.value.brightness,
                        onChange = remember {
                            { s, b -> satHueChanged(pickerState, hexState, s, b) }
                        },
                        modifier = Modifier.weight(1f).aspectRatio(1f).focusRequester(planeFocus),
                        onFocus = remember { { nonTextFocusChanged(nonTextFocusedState, it) } },
                    )
                    EditorHueSlider(
                        hue = pickerState.value.hue,
                        onChange = remember {
                            { h -> hueChanged(pickerState, hexState, h) }
                        },
                        modifier = Modifier.width(28.dp).height(256.dp),
                        onFocus = remember { { nonTextFocusChanged(nonTextFocusedState, it) } },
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
                        // The new colour is shown on the left and the starting colour on the
                        // right, both at the same 40dp height.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("新的", style = MaterialTheme.typography.labelSmall)
                            EditorColorSwatch(
                                selected,
                                Modifier.fillMaxWidth().height(EditorForegroundComparisonSwatchHeight).semantics(
                                    properties = remember<SemanticsPropertyReceiver.() -> Unit>(selected) {
                                        { swatchSemantics(selected, this) }
                                    },
                                ),
                            )
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Text("当前", style = MaterialTheme.typography.labelSmall)
                            // Clicking the current swatch resets the picker, hex text and reset
                            // version back to initial.
                            Surface(
                                shape = MaterialTheme.shapes.extraSmall,
                                modifier = Modifier.fillMaxWidth().height(EditorForegroundComparisonButtonHeight).semantics(
                                    properties = remember<SemanticsPropertyReceiver.() -> Unit> {
                                        { initialSwatchSemantics(initial, this) }
                                    },
                                ),
                                onClick = remember {
                                    {
                                        // resetInitial gets resetVersionState. Every numeric field
                                        // reads its intValue as resetVersion, so a change reaches
                                        // all of them at once.
                                        resetInitial(initial, pickerState, hexState, resetVersionState)
                                    }
                                },
                            ) {
                                initialSwatchContent(initial)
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
                            // H is shown in degrees over 0..360. S and B are stored as 0..1 and
                            // scaled to percent, then rounded to whole numbers, so a saturation of
                            // 0.456 shows as 46.
                            listOf("H", "S", "B").forEachIndexed { index, label ->
                                val value = when (index) {
                                    0 -> pickerState.value.hue
                                    1 -> pickerState.value.saturation * 100
                                    else -> pickerState.value.brightness * 100
                                }
                                // remember(index) gives each of the three fields its own callback,
                                // bound to its channel.
                                EditorNumericField(
                                    label = label,
                                    value = value.roundToInt().toFloat(),
                                    onChange = remember(index) {
                                        { v -> channelChanged(index, pickerState, hexState, v) }
                                    },
                                    modifier = Modifier.semantics(
                                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(index) {
                                            { channelSemantics(index, this) }
                                        },
                                    ),
                                    range = 0f..(if (index == 0) 360f else 100f),
                                    suffix = if (index == 0) "°" else "%",
                                    showLabel = true,
                                    onSubmit = remember(validity, background, tools, onDismiss) {
                                        { dismissEditorBody(validity, background, tools, onDismiss, hexState) }
                                    },
                                    resetVersion = resetVersionState.intValue,
                                    onValidityChange = remember(validity, index) {
                                        { channelRangeChanged(validity, index, it) }
                                    },
                                )
                            }
                        }
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(EditorForegroundFieldGap),
                        ) {
                            // Channels come from selected, not pickerState, scaled from 0..1 to
                            // 0..255 and rounded. A red of 0.5 gives 127.5, which roundToInt turns
                            // into 128.
                            listOf("R", "G", "B").forEachIndexed { index, label ->
                                EditorNumericField(
                                    label = label,
                                    value = floatArrayOf(selected.red, selected.green, selected.blue)[index].times(255).roundToInt().toFloat(),
                                    onChange = remember(index) {
                                        { v -> rgbChannelChanged(index, pickerState, hexState, v) }
                                    },
                                    modifier = Modifier.semantics(
                                        properties = remember<SemanticsPropertyReceiver.() -> Unit>(index) {
                                            { rgbChannelSemantics(index, this) }
                                        },
                                    ),
                                    range = 0f..255f,
                                    showLabel = true,
                                    onSubmit = remember(validity, background, tools, onDismiss) {
                                        { dismissEditorBody(validity, background, tools, onDismiss, hexState) }
                                    },
                                    resetVersion = resetVersionState.intValue,
                                    onValidityChange = remember(validity, index) {
                                        { rgbChannelRangeChanged(validity, index, it) }
                                    },
                                )
                            }
                        }
                    }
                    // Alpha keeps one decimal instead of being rounded, so 0.125 shows as 12.5%.
                    EditorNumericField(
                        label = "不透明度",
                        value = selected.alpha * 100,
                        onChange = remember {
                            { v -> alphaChanged(pickerState, hexState, v) }
                        },
                        range = 0f..100f,
                        suffix = "%",
                        decimals = 1,
                        showLabel = true,
                        onSubmit = remember(validity, background, tools, onDismiss) {
                            { dismissEditorBody(validity, background, tools, onDismiss, hexState) }
                        },
                        resetVersion = resetVersionState.intValue,
                        onValidityChange = remember(validity) {
                            { alphaRangeChanged(validity, it) }
                        },
                    )
                    // hexChanged gets both hexState and pickerState, so typed hex text can change
                    // the picker colour. isError and errorText both follow validHex.
                    EditorCompactField(
                        value = hexState.value,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 34.dp),
                        isError = !validHex,
                        errorText = if (validHex) null else "请输入6或8位十六进制颜色",
                        onChange = remember {
                            { hexChanged(hexState, pickerState, it) }
                        },
                        label = "HEX",
                        onSubmit = remember(validity, background, tools, onDismiss) {
                            { dismissEditorBody(validity, background, tools, onDismiss, hexState) }
                        },
                    )
                }
            }
            // Fixed-height line for the validation message, so the layout does not jump.
            Box(modifier = Modifier.fillMaxWidth().height(16.dp)) {
                // The hex message takes precedence. The out-of-range message only appears while
                // the hex text is valid.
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
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            // Cancel only calls onDismiss and never goes through dismissEditorBody.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier.height(30.dp),
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text("取消")
            }
            // Enabled only while the caller passes valid as true.
            Button(
                modifier = Modifier.height(30.dp),
                shape = MaterialTheme.shapes.extraSmall,
                contentPadding = PaddingValues(horizontal = 16.dp),
                onClick = remember(validity, background, tools, onDismiss) {
                    { dismissEditorBody(validity, background, tools, onDismiss, hexState) }
                },
                enabled = valid,
            ) {
                Text("确定")
            }
        }
    }
}

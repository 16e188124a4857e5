/*
 * Shows a modal dialog for picking a background color and hands the chosen hex string to
 * onConfirm. One remembered color value, seeded from initialColor or white, is replaced whole on
 * each edit. The preset swatches, the saturation/brightness plane, the hue slider, the hex field
 * and the three RGB fields each build the next value through its copy-style methods. Text fields
 * only push raw text while typing and apply it on Enter or when focus leaves. Helpers at the
 * bottom turn "#RRGGBB" strings into RGB text and HSV components through java.awt.Color.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.DpSize
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.roundToInt

/**
 * Nothing here hides the dialog, so the caller must stop showing it from onDismiss or onConfirm.
 */
@Composable
fun AiBackgroundColorDialog(
    initialColor: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val tokens = txgjPcTokens()
    // Keying remember on initialColor means a new initialColor throws away edits and reseeds,
    // while other recompositions keep them; the "#FFFFFF" fallback must stay a "#" plus six hex
    // digits string, because backgroundDialogColor parses everything after the first character as
    // hex.
    var color by remember(initialColor) {
        mutableStateOf(backgroundDialogColor(normalizeCloudBackgroundHex(initialColor) ?: "#FFFFFF"))
    }

    // Caps the width at the inspector width plus dialog padding on both sides, so the content
    // column matches the inspector's width.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.widthIn(max = tokens.layout.editorInspectorWidth + tokens.layout.dialogPadding * 2),
        title = { Text("背景颜色") },
        text = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = tokens.layout.dialogHeight)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
                horizontalAlignment = Alignment.Start
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Picking a swatch replaces the whole state with one built from the preset
                    // hex, so any uncommitted text in the hex field is dropped; highlighting
                    // compares previewHex to the preset string exactly, including letter case.
                    BackgroundDialogPresets(
                        selectedHex = color.previewHex,
                        onSelect = { hex -> color = backgroundDialogColor(hex) }
                    )

                    // The plane changes only saturation and brightness and keeps the current hue;
                    // aspectRatio(2f) makes its height half its width.
                    AiBackgroundColorPlane(
                        hue = color.hue,
                        saturation = color.saturation,
                        brightness = color.brightness,
                        onColorChange = { saturation, brightness ->
                            color = color.withHsv(
                                saturation = saturation,
                                brightness = brightness
                            )
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(2f)
                    )

                    // Hue travels in degrees, matching the slider's 0..360 range and the degrees
                    // produced by backgroundDialogColor.
                    BackgroundDialogHueSlider(
                        hue = color.hue,
                        onChange = { hue ->
                            color = color.withHsv(hue = hue)
                        }
                    )
                }

                Column(
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "HEX",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
                        verticalAlignment = Alignment.Top
                    ) {
                        AiBackgroundFillPreview(
                            start = color.previewHex,
                            modifier = Modifier.size(tokens.layout.controlContainerHeight),
                            shape = MaterialTheme.shapes.extraSmall
                        )

                        // Typing only stores the raw text through withInput; it is interpreted as
                        // hex when commitInput(BackgroundDialogInput.Hex) runs on Enter or focus
                        // loss.
                        BackgroundDialogInputField(
                            label = "HEX",
                            value = color.input,
                            onValueChange = { input ->
                                color = color.withInput(input)
                            },
                            onCommit = {
                                color = color.commitInput(BackgroundDialogInput.Hex)
                            },
                            modifier = Modifier.weight(1f),
                            prefix = "#"
                        )
                    }
                }

                // RGB edits are routed by index, 0 for R, 1 for G and 2 for B, and committed in
                // Rgb mode.
                BackgroundDialogColorControls(
                    color = color,
                    onInputChange = { index, input ->
                        color = color.withRgbInput(index, input)
                    },
                    onCommit = {
                        color = color.commitInput(BackgroundDialogInput.Rgb)
                    }
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("取消")
            }
        },
        confirmButton = {
            Button(
                enabled = color.resolvedHex != null,
                onClick = {
                    val resolvedHex = color.resolvedHex
                    if (resolvedHex != null) {
                        // resolvedHex is read before commitInput so onConfirm receives the same
                        // value the enabled check relied on, whatever the commit does to the
                        // state.
                        color = color.commitInput()
                        onConfirm(resolvedHex)
                    }
                }
            ) {
                Text("确定")
            }
        },
        shape = MaterialTheme.shapes.large,
        containerColor = MaterialTheme.colorScheme.surface,
        tonalElevation = tokens.layout.dialogSurfaceTonalElevation
    )
}

/**
 * Lays out the preset swatches as a single-choice grid and reports the chosen hex through
 * onSelect.
 */
@Composable
private fun BackgroundDialogPresets(
    selectedHex: String,
    onSelect: (String) -> Unit
) {
    val tokens = txgjPcTokens()
    val spacing = tokens.layout.featureCardDescriptionGap

    // With a control height of 32dp and a spacing of 4dp, the eight-column threshold is 32*8 + 4*7
    // = 284dp, so any narrower width gives four columns; chunked leaves a shorter last row if the
    // preset count is not a multiple, and weight(1f) then widens its cells.
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // One row of eight swatches when they fit at control height, otherwise two rows of four.
        val columns = if (maxWidth >= tokens.layout.controlContainerHeight * 8 + spacing * 7) 8 else 4

        // selectableGroup together with the RadioButton role on each card lets accessibility
        // services treat the swatches as one single-choice group.
        Column(
            modifier = Modifier.selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(spacing),
            horizontalAlignment = Alignment.Start
        ) {
            BackgroundColorPresets.chunked(columns).forEach { rowPresets ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.Top) {
                    rowPresets.forEach { (name, hex) ->
                        ImageWorkbenchTooltip(
                            text = name,
                            modifier = Modifier.weight(1f)
                        ) {
                            TxgjInteractiveCard(
                                selected = selectedHex == hex,
                                onClick = { onSelect(hex) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(tokens.layout.controlContainerHeight)
                                    .semantics {
                                        role = Role.RadioButton
                                        // Announces both the display name and the hex, for example
                                        // "蓝色 #438EDB".
                                        contentDescription = "$name $hex"
                                        selected = selectedHex == hex
                                    }
                            ) {
                                // The fill is inset by the spacing inside the card.
                                AiBackgroundFillPreview(
                                    start = hex,
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .padding(spacing)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The opt-in covers the experimental Material 3 slider track and thumb slots used below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackgroundDialogHueSlider(
    hue: Float,
    onChange: (Float) -> Unit
) {
    val tokens = txgjPcTokens()
    // The same interaction source goes to the Slider and the Thumb, so the thumb reacts to presses
    // and drags on the slider.
    val interactionSource = remember { MutableInteractionSource() }
    val colors = SliderDefaults.colors(thumbColor = Color.White)

    // The custom track draws the full hue spectrum and does not show a filled portion, so only the
    // thumb's position marks the value.
    Slider(
        value = hue,
        onValueChange = onChange,
        valueRange = 0f..360f,
        colors = colors,
        interactionSource = interactionSource,
        track = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tokens.layout.featureCardTitleGap)
                    .background(
                        brush = BackgroundHueSpectrum,
                        shape = MaterialTheme.shapes.extraSmall
                    )
            )
        },
        thumb = {
            SliderDefaults.Thumb(
                interactionSource = interactionSource,
                colors = colors,
                thumbSize = DpSize(tokens.layout.featureCardDescriptionGap * 2, tokens.layout.titleBarControlIconSize),
                modifier = Modifier.border(
                    border = BorderStroke(tokens.layout.editorCropperBorderWidth, Color.Black),
                    shape = MaterialTheme.shapes.extraSmall
                )
            )
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(tokens.layout.controlContainerHeight)
            .semantics {
                contentDescription = "色相"
                // The spoken state rounds the hue, so 123.6 is read as "124 度".
                stateDescription = "${hue.roundToInt()} 度"
            }
    )
}

/**
 * Renders the R, G and B fields side by side with a fixed-height line for the current input error
 * beneath them.
 */
@Composable
private fun BackgroundDialogColorControls(
    color: BackgroundDialogColor,
    onInputChange: (index: Int, value: String) -> Unit,
    onCommit: () -> Unit
) {
    val tokens = txgjPcTokens()

    Column(
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
            verticalAlignment = Alignment.Top
        ) {
            // Each index selects both the field's text from rgbInputs and the index passed to
            // onInputChange; all three fields share one onCommit.
            listOf("R", "G", "B").forEachIndexed { index, label ->
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = label,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    BackgroundDialogInputField(
                        label = label,
                        value = color.rgbInputs[index],
                        onValueChange = { input -> onInputChange(index, input) },
                        onCommit = onCommit
                    )
                }
            }
        }

        // The fixed height keeps room for the error line, so the dialog does not shift when
        // inputError appears or clears.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(tokens.layout.titleBarControlIconSize)
        ) {
            color.inputError?.let { error ->
                Text(
                    text = error,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Wraps the workbench text field so that Enter, NumPadEnter or losing focus after having it calls
 * onCommit.
 */
@Composable
private fun BackgroundDialogInputField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    onCommit: () -> Unit,
    modifier: Modifier = Modifier,
    prefix: String? = null
) {
    // Tracks whether the field had focus at the previous focus event, so a first report of "not
    // focused" never triggers a commit.
    var wasFocused by remember { mutableStateOf(false) }
    // Both callbacks call the latest onCommit passed in, even though the modifier lambdas captured
    // an earlier one.
    val currentOnCommit = rememberUpdatedState(onCommit)

    ImageWorkbenchTextField(
        label = label,
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onFocusChanged { focusState ->
                // Commit when the field loses focus after having had it.
                if (wasFocused && !focusState.hasFocus) {
                    currentOnCommit.value()
                }
                // The flag is updated after the check so that the next event can detect the
                // focused-to-unfocused transition.
                wasFocused = focusState.hasFocus
            }
            .onPreviewKeyEvent { keyEvent ->
                if (
                    keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Enter || keyEvent.key == Key.NumPadEnter)
                ) {
                    currentOnCommit.value()
                    true
                } else {
                    false
                }
            },
        singleLine = true,
        prefix = prefix
    )
}

/**
 * Expects "#RRGGBB" and returns decimal channel strings: "#438EDB" parses to 0x438EDB and gives
 * "67", "142", "219"; a non-hex remainder makes toInt throw NumberFormatException.
 */
internal fun backgroundColorRgbInputs(hex: String): List<String> {
    val value = hex.drop(1).toInt(16)
    return listOf(
        (value shr 16) and 0xFF,
        (value shr 8) and 0xFF,
        value and 0xFF
    ).map { it.toString() }
}

/**
 * Builds a fresh dialog state from "#RRGGBB", keeping the "#" only in previewHex; the hue from
 * backgroundColorHsv runs 0..1 and is scaled to degrees, so "#FF0000" yields hue 0, saturation 1
 * and brightness 1.
 */
private fun backgroundDialogColor(hex: String): BackgroundDialogColor {
    val rgb = hex.drop(1).toInt(16)
    val hsv = backgroundColorHsv(rgb)
    return BackgroundDialogColor(
        input = hex.removePrefix("#"),
        previewHex = hex,
        hue = hsv[0] * 360f,
        saturation = hsv[1],
        brightness = hsv[2]
    )
}

/**
 * Passing null makes RGBtoHSB allocate a new three-element array of hue, saturation and
 * brightness, each in 0..1; the masks ignore any bits above the low 24, so 0x808080 gives hue 0,
 * saturation 0 and brightness about 0.502.
 */
internal fun backgroundColorHsv(rgb: Int): FloatArray = java.awt.Color.RGBtoHSB(
    (rgb shr 16) and 0xFF,
    (rgb shr 8) and 0xFF,
    rgb and 0xFF,
    null
)

/**
 * Pairs of display name and uppercase "#RRGGBB" hex; list order sets the swatch order, row by row.
 */
private val BackgroundColorPresets = listOf(
    "红色" to "#FF0000",
    "白色" to "#FFFFFF",
    "蓝色" to "#438EDB",
    "浅蓝" to "#D9E9FF",
    "灰色" to "#808080",
    "黑色" to "#000000",
    "粉色" to "#FFC0CB",
    "紫色" to "#800080"
)

/**
 * Evenly spaced stops follow hue from 0 to 360 degrees, with red at both ends because hue wraps;
 * green sits at the third stop, one third along, matching hue 120.
 */
private val BackgroundHueSpectrum = Brush.horizontalGradient(
    listOf(
        Color.Red,
        Color.Yellow,
        Color.Green,
        Color.Cyan,
        Color.Blue,
        Color.Magenta,
        Color.Red
    )
)

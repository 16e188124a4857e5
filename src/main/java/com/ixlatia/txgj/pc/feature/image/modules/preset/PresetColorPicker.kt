/*
 * Provides a Compose dropdown colour picker whose colour lives entirely in the caller's hex
 * string. On each recomposition it normalizes that string, parses it into channel values and uses
 * them to drive a collapsed preview surface. The open menu holds a hex field, RGB sliders, an
 * optional alpha slider with a transparent chip, and a swatch grid. Every edit is turned back into
 * a hex string and sent through onValueChange, so the only local state is whether the menu is
 * open. The private helpers at the bottom filter and parse hex text, format percentages and bytes,
 * and draw preview boxes with a checkerboard behind translucent colours.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchFieldRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSliderRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.ui.components.TxgjDropdownMenu
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun PresetFreeColorPicker(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    swatches: List<String>,
    allowAlpha: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val tokens = txgjPcTokens()
    var expanded by remember { mutableStateOf(false) }
    // Normalizing first means a malformed or empty value still yields a usable colour; an empty
    // string becomes white.
    val normalized = toPresetColorHexInput(value)
    // Without alpha, only the "#" and six digits are kept, so "#11223344" displays and parses as
    // "#112233" and its alpha is always 255.
    val colorText = if (allowAlpha) normalized else normalized.take(7)
    val rgba = colorText.toPresetRgbaColor()
    val previewColor = rgba.toComposeColor()
    // Closes the menu whenever the picker becomes disabled, so it does not reopen with stale state
    // when re-enabled.
    LaunchedEffect(enabled) {
        if (!enabled) {
            expanded = false
        }
    }

    Box(modifier = modifier.fillMaxWidth()) {
        // The title switches to the fixed label only at alpha 0, which can happen only when
        // allowAlpha keeps the alpha digits.
        ChangeSizeDropdownSurface(
            title = if (rgba.alpha == 0) "\u900f\u660e" else colorText,
            description = label,
            leadingIcon = {
                PresetColorPreviewBox(
                    color = previewColor,
                    size = PresetColorPreviewSize,
                    shape = MaterialTheme.shapes.small,
                )
            },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Outlined.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.navigationIconSize),
                )
            },
            enabled = enabled,
            onClick = { if (enabled) expanded = true },
        )
        // Gating on enabled as well keeps the menu hidden during the frame before the effect above
        // resets expanded.
        TxgjDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            width = PresetColorPickerMenuWidth,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
            ) {
                ImageWorkbenchFieldRow {
                    PresetColorPreviewBox(
                        color = previewColor,
                        size = PresetColorLargePreviewSize,
                        shape = MaterialTheme.shapes.medium,
                    )
                    // Typed text is normalized before it reaches the caller, so non-hex characters
                    // are dropped and at most eight digits survive.
                    ImageWorkbenchTextField(
                        label = "HEX",
                        value = colorText,
                        onValueChange = { value ->
                            if (enabled) {
                                val normalizedValue = toPresetColorHexInput(value)
                                onValueChange(if (allowAlpha) normalizedValue else normalizedValue.take(7))
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = enabled,
                    )
                }
                // Each channel slider copies the parsed colour with one channel replaced and
                // re-encodes it, leaving the other channels unchanged.
                PresetColorChannelSlider(
                    label = "R",
                    value = rgba.red,
                    enabled = enabled,
                    onValueChange = { onValueChange(rgba.copy(red = it).toHexColor(allowAlpha)) },
                )
                PresetColorChannelSlider(
                    label = "G",
                    value = rgba.green,
                    enabled = enabled,
                    onValueChange = { onValueChange(rgba.copy(green = it).toHexColor(allowAlpha)) },
                )
                PresetColorChannelSlider(
                    label = "B",
                    value = rgba.blue,
                    enabled = enabled,
                    onValueChange = { onValueChange(rgba.copy(blue = it).toHexColor(allowAlpha)) },
                )
                if (allowAlpha) {
                    // The alpha row shows the channel as a rounded percentage rather than the raw
                    // 0 to 255 value.
                    PresetColorChannelSlider(
                        label = "\u900f\u660e\u5ea6",
                        value = rgba.alpha,
                        enabled = enabled,
                        valueText = rgba.alpha.toPresetAlphaText(),
                        onValueChange = { onValueChange(rgba.copy(alpha = it).toHexColor()) },
                    )
                    // Writes white with alpha 00; the chip counts as selected for any colour whose
                    // alpha is 0, whatever its RGB.
                    PresetTransparentColorChip(
                        selected = rgba.alpha == 0,
                        enabled = enabled,
                        onClick = { if (enabled) onValueChange("#FFFFFF00") },
                    )
                }
                // The selection closes the menu even when the picker is disabled, though the value
                // is only sent while enabled.
                PresetColorSwatches(
                    colors = swatches,
                    selectedColor = colorText,
                    enabled = enabled,
                    onSelected = { color ->
                        if (enabled) {
                            val normalizedValue = toPresetColorHexInput(color)
                            onValueChange(if (allowAlpha) normalizedValue else normalizedValue.take(7))
                        }
                        expanded = false
                    },
                )
            }
        }
    }
}

@Composable
private fun PresetColorChannelSlider(
    label: String,
    value: Int,
    enabled: Boolean,
    valueText: String = value.toString(),
    onValueChange: (Int) -> Unit,
) {
    // Slider floats are rounded and clamped, so a drag result like 254.6 becomes 255 and nothing
    // falls outside a byte.
    ImageWorkbenchSliderRow(
        label = label,
        value = value.toFloat(),
        onValueChange = { if (enabled) onValueChange(it.roundToInt().coerceIn(0, 255)) },
        valueRange = 0f..255f,
        // one stop per integer channel value
        steps = 254,
        enabled = enabled,
        valueText = valueText,
    )
}

@Composable
private fun PresetTransparentColorChip(
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The chip checks enabled itself as well as passing it on, so a stale click cannot fire while
    // disabled.
    FilterChip(
        selected = selected,
        onClick = { if (enabled) onClick() },
        label = { Text("\u900f\u660e") },
        leadingIcon = {
            PresetColorPreviewBox(
                color = Color.Transparent,
                size = PresetColorChipPreviewSize,
                shape = MaterialTheme.shapes.extraSmall,
            )
        },
        enabled = enabled,
    )
}

@Composable
private fun PresetColorSwatches(
    colors: List<String>,
    selectedColor: String,
    enabled: Boolean,
    onSelected: (String) -> Unit,
) {
    // An empty swatch list draws nothing, not even an empty group.
    if (colors.isEmpty()) return
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.small
    // Splits the swatches into rows of six and recomputes only when the list instance changes; 14
    // colours give rows of 6, 6 and 2.
    val colorRows = remember(colors) { colors.chunked(6) }
    val selectedBorder = BorderStroke(PresetColorSelectedBorderWidth, colorScheme.primary)
    val normalBorder = BorderStroke(tokens.layout.editorCropperBorderWidth, colorScheme.outlineVariant)
    // The current colour is re-encoded by the same encoder used for swatches so the comparison
    // below sees matching formats.
    val normalizedSelectedColor = selectedColor.toPresetRgbaColor().toHexColor()
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
    ) {
        colorRows.forEach { rowColors ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            ) {
                rowColors.forEach { color ->
                    val swatchColor = color.toPresetRgbaColor().copy(alpha = 255)
                    val swatchHexColor = swatchColor.toHexColor()
                    // The match ignores case, so the selected border appears whether the digits
                    // are upper or lower case.
                    val selected = normalizedSelectedColor.equals(swatchHexColor, ignoreCase = true)
                    PresetColorPreviewBox(
                        color = swatchColor.toComposeColor(),
                        size = PresetColorSwatchSize,
                        shape = shape,
                        modifier = Modifier
                            .semantics(mergeDescendants = false) {
                                // The accessibility description joins the fixed prefix with the
                                // swatch hex in the no-alpha form.
                                contentDescription = "\u989c\u8272 " + swatchColor.toHexColor(false)
                            }
                            .selectable(
                                selected = selected,
                                enabled = enabled,
                                role = Role.RadioButton,
                                onClick = { if (enabled) onSelected(swatchHexColor) },
                            ),
                        border = if (selected) selectedBorder else normalBorder,
                    )
                }
            }
        }
    }
}

@Composable
private fun PresetColorPreviewBox(
    color: Color,
    size: Dp,
    shape: Shape,
    modifier: Modifier = Modifier,
    border: BorderStroke? = null,
) {
    val tokens = txgjPcTokens()
    // Callers that pass no border get the thin outline, which keeps very pale colours visible
    // against the surface.
    val borderStroke = border
        ?: BorderStroke(tokens.layout.editorCropperBorderWidth, MaterialTheme.colorScheme.outlineVariant)
    Surface(
        modifier = modifier.size(size),
        shape = shape,
        color = Color.Transparent,
        border = borderStroke,
    ) {
        // Clipping here trims the checkerboard cells that overhang the edge and rounds them to the
        // shape.
        Box(modifier = Modifier.fillMaxSize().clip(shape)) {
            // The checkerboard is drawn only for colours that are not fully opaque, so solid
            // colours skip the extra canvas.
            if (color.alpha < 1f) {
                PresetTransparencyGrid(modifier = Modifier.fillMaxSize())
            }
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(color),
            )
        }
    }
}

@Composable
private fun PresetTransparencyGrid(modifier: Modifier) {
    val lightColor = MaterialTheme.colorScheme.surface
    val darkColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)
    Canvas(modifier = modifier) {
        // The longer side is divided into four cells, with a floor of one pixel; a 96 by 64 pixel
        // box gets 24-pixel cells, 4 across and 3 down.
        val cell = max(1f, max(size.width, size.height) / 4f)
        var y = 0f
        var row = 0
        while (y < size.height) {
            var x = 0f
            var column = 0
            while (x < size.width) {
                // Cells alternate by the parity of row plus column, giving the checker pattern
                // starting with the light colour at the top left.
                drawRect(
                    color = if ((row + column) % 2 == 0) lightColor else darkColor,
                    topLeft = Offset(x, y),
                    size = Size(cell, cell),
                )
                x += cell
                column++
            }
            y += cell
            row++
        }
    }
}

/**
 * Keeps only hex digits, caps them at eight and uppercases; for example "12g3zab" becomes
 * "#123AB", and an input with no hex digits becomes "#FFFFFF".
 */
private fun toPresetColorHexInput(input: String): String {
    val raw = input
        .filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        .take(8)
        .uppercase()
    return if (raw.isEmpty()) "#FFFFFF" else "#$raw"
}

private fun String.toPresetRgbaColor(): PresetRgbaColor {
    // Short inputs are right-padded with zeros to six digits, so "#123AB" parses as 0x123AB0.
    val raw = toPresetColorHexInput(this).removePrefix("#").padEnd(6, '0').take(8)
    val rgb = raw.take(6).toIntOrNull(16) ?: 0xFFFFFF
    // Alpha is read only when two digits follow the RGB part; a lone seventh digit is ignored and
    // the colour is treated as opaque (255).
    val alpha = raw.drop(6).take(2).takeIf { it.length == 2 }?.toIntOrNull(16) ?: 255
    return PresetRgbaColor(
        red = (rgb shr 16) and 0xFF,
        green = (rgb shr 8) and 0xFF,
        blue = rgb and 0xFF,
        alpha = alpha,
    )
}

/**
 * Maps 0 to 255 onto a rounded percentage; 128 gives 128 / 255 × 100 ≈ 50.2, shown as "50%".
 */
private fun Int.toPresetAlphaText(): String =
    "${((coerceIn(0, 255) / 255f) * 100).roundToInt()}%"

/**
 * Clamps to a byte and writes two uppercase hex digits, so 10 gives "0A" and 300 gives "FF".
 */
fun Int.presetHexByte(): String =
    coerceIn(0, 255).toString(16).padStart(2, '0').uppercase()

/**
 * Fixed width for the opened menu, independent of the collapsed field's width.
 */
private val PresetColorPickerMenuWidth = 280.dp

/**
 * The selected swatch gets this thicker primary-coloured border instead of the thin outline.
 */
private val PresetColorSelectedBorderWidth = 2.dp

/**
 * Size of the small preview beside the collapsed picker's title.
 */
private val PresetColorPreviewSize = 22.dp

/**
 * Size of the preview next to the hex field inside the menu.
 */
private val PresetColorLargePreviewSize = 48.dp

/**
 * Size of the preview inside the transparent chip; it is internal rather than private, unlike the
 * other sizes.
 */
internal val PresetColorChipPreviewSize = 18.dp

/**
 * Size of each swatch cell; rows hold six of them, separated by the theme's description gap.
 */
private val PresetColorSwatchSize = 34.dp

/*
 * Renders the cut-line settings row of a photo sheet preset toolbar: a line-style dropdown, a
 * margin number field and a line-colour dropdown, all reading and writing the shared
 * PresetImageFeatureSession. Line style is read from selectedValues under "lineStyle" and changed
 * through selectPresetToolbarOption. Colour is kept as text in textValues under the colour item's
 * id. The colour picker normalizes that text with toPhotoSheetHexInput before showing it, and
 * toPhotoSheetColor turns colour text into an opaque Compose Color. Each dropdown keeps its own
 * remembered open/closed flag, which also drives the button's accessibility state text.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDropDown
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.util.Locale

/**
 * Looks up the margin and colour items by fixed id. A missing item simply drops its control, so a
 * section without either one shows only the line-style picker.
 */
@Composable
internal fun PhotoSheetCutLineSectionContent(
    section: PresetToolbarSection,
    state: PresetImageFeatureSession
) {
    val tokens = txgjPcTokens()
    val items = section.items
    // The type check inside firstOrNull and the as? cast together give either the typed item or
    // null, so an item with the right id but another type is skipped.
    val lineMarginItem = items.firstOrNull {
        it is PresetToolbarItem.NumberField &&
            it.id == "lineMarginMmText"
    } as? PresetToolbarItem.NumberField
    val lineColorItem = items.firstOrNull {
        it is PresetToolbarItem.TextField && it.id == "lineColor"
    } as? PresetToolbarItem.TextField
    // Weights split the width left after the gaps in a 1 : 1 : 1.3 ratio. With all three controls
    // the colour picker gets about 1.3/3.3 ≈ 39% and the others about 30% each, and an absent
    // control leaves its share to the rest.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
        verticalAlignment = Alignment.Top
    ) {
        PhotoSheetAuxiliaryField(
            label = "线型",
            modifier = Modifier.weight(1f)
        ) {
            PhotoSheetLineStylePicker(
                state = state,
                modifier = Modifier.fillMaxWidth()
            )
        }
        // Only the label is replaced via copy, leaving the item's id and other fields as they are.
        lineMarginItem?.let { item ->
            PhotoSheetCompactNumberField(
                item = item.copy(label = "边距"),
                state = state,
                modifier = Modifier.weight(1f)
            )
        }
        lineColorItem?.let { item ->
            PhotoSheetAuxiliaryField(
                label = "颜色",
                modifier = Modifier.weight(1.3f)
            ) {
                PhotoSheetLineColorPicker(
                    label = "颜色",
                    value = state.textValues[item.id] ?: item.defaultValue,
                    onValueChange = { state.textValues[item.id] = it },
                    modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }
}

/**
 * Shows the current line style as a drawn preview inside a button and lets the user pick another
 * from a dropdown. The choice is stored through selectPresetToolbarOption rather than written
 * directly, and the preview recomposes from state.selectedValues.
 */
@Composable
internal fun PhotoSheetLineStylePicker(
    state: PresetImageFeatureSession,
    modifier: Modifier
) {
    val options = photoSheetLineStyleOptions
    // With one option there is nothing to choose, and with none the options.first() below would
    // throw, so the picker emits nothing in both cases.
    if (options.size <= 1) return
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // A missing entry is read as "DASHED". An id not found among the options falls back to the
    // first option, so the preview and check mark always refer to a listed option.
    val selectedValue = state.selectedValues["lineStyle"] ?: "DASHED"
    val selected = options.firstOrNull { it.id == selectedValue } ?: options.first()
    var expanded by remember { mutableStateOf(false) }
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        ImageWorkbenchTooltip(
            text = "裁剪线样式：${selected.title}"
        ) {
            // The button only opens the menu. Its contentDescription announces the current style
            // and its stateDescription the open/closed flag.
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tokens.layout.controlContainerHeight)
                    .semantics {
                        contentDescription = "裁剪线样式，当前${selected.title}"
                        stateDescription = if (expanded) "已展开" else "已收起"
                    },
                shape = MaterialTheme.shapes.extraSmall,
                border = BorderStroke(1.dp, colors.outlineVariant),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = colors.onSurfaceVariant),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                // Preview of the selected line style, drawn across the vertical center.
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .height(16.dp)
                        .padding(end = 6.dp)
                ) {
                    // Drawing at half the canvas height centres the stroke, so on the 16dp canvas
                    // it sits 8dp down.
                    val y = size.height / 2f
                    drawLine(
                        color = colors.onSurfaceVariant,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = photoSheetLineStylePreviewStrokeWidth.toPx(),
                        pathEffect = selected.id.photoSheetLineStylePreviewPathEffect(),
                        cap = StrokeCap.Round
                    )
                }
                Icon(
                    imageVector = Icons.Outlined.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
        // Sharing the Box with the button anchors the menu to it. Dismissing by tapping outside
        // only clears the flag and leaves the selection unchanged.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.title) },
                    onClick = {
                        state.selectPresetToolbarOption("lineStyle", option.id)
                        expanded = false
                    },
                    modifier = Modifier.height(tokens.layout.controlContainerHeight),
                    leadingIcon = {
                        Box(modifier = Modifier.size(18.dp)) {
                            // The fixed 18dp box is laid out for every row, with or without a
                            // check, so option titles line up.
                            if (option.id == selected.id) {
                                Icon(
                                    imageVector = Icons.Outlined.Check,
                                    contentDescription = "已选择"
                                )
                            }
                        }
                    }
                )
            }
        }
    }
}

/**
 * Colour picker button plus a dropdown holding a free-form HEX field and preset swatches. It
 * reports new text only through onValueChange, and the caller owns the stored value.
 */
@Composable
private fun PhotoSheetLineColorPicker(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier
) {
    val tokens = txgjPcTokens()
    var expanded by remember { mutableStateOf(false) }
    // Normalized on each recomposition, e.g. a stored "#2563eb" becomes "#2563EB" and an empty
    // string becomes "#AAAAAA". The tooltip, name lookup, HEX field and swatch selection therefore
    // all compare against the same form.
    val normalizedHex = value.toPhotoSheetHexInput()
    Box(modifier = modifier.fillMaxWidth()) {
        ImageWorkbenchTooltip(
            text = "$label：$normalizedHex"
        ) {
            OutlinedButton(
                onClick = { expanded = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tokens.layout.controlContainerHeight)
                    .semantics {
                        contentDescription = "$label，当前 $normalizedHex"
                        stateDescription = if (expanded) "已展开" else "已收起"
                    },
                shape = MaterialTheme.shapes.extraSmall,
                border = BorderStroke(
                    1.dp,
                    MaterialTheme.colorScheme.outlineVariant
                ),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.onSurfaceVariant
                ),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                // A value with fewer than six digits, such as "#12", paints grey here while the
                // HEX field still shows "#12".
                Surface(
                    modifier = Modifier.size(16.dp),
                    shape = MaterialTheme.shapes.small,
                    color = normalizedHex.toPhotoSheetColor(),
                    border = BorderStroke(
                        tokens.layout.editorCropperBorderWidth,
                        MaterialTheme.colorScheme.outlineVariant
                    )
                ) {}
                // Lower-case input matches too, because normalizedHex is already upper-case. Any
                // other value, including a partial one such as "#12", reads as custom.
                Text(
                    text = when (normalizedHex) {
                        "#000000" -> "黑色"
                        "#2563EB" -> "蓝色"
                        "#AAAAAA" -> "灰色"
                        "#FF0000" -> "红色"
                        else -> "自定义"
                    },
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 4.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
                Icon(
                    imageVector = Icons.Outlined.ArrowDropDown,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp)
                )
            }
        }
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            Column(
                modifier = Modifier
                    .width(240.dp)
                    .padding(tokens.layout.featureCardHorizontalPadding),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding)
            ) {
                Text(
                    text = label,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelMedium
                )
                // Each keystroke is normalized before it is reported: typed "#ff00" becomes
                // "#FF00" and stray characters are dropped. Clearing the field reports "#AAAAAA",
                // so it is never left empty.
                ImageWorkbenchTextField(
                    label = "HEX",
                    value = normalizedHex,
                    onValueChange = { onValueChange(it.toPhotoSheetHexInput()) }
                )
                // A swatch reports its option string as given and closes the menu, whereas HEX
                // edits leave the menu open.
                PhotoSheetLineColorSwatches(
                    selectedColor = normalizedHex,
                    onSelected = {
                        onValueChange(it)
                        expanded = false
                    }
                )
            }
        }
    }
}

/**
 * Draws the preset colours as rows of 36dp swatches forming one radio group. selectableGroup on
 * the column, plus Role.RadioButton and the selected flag on each swatch, let accessibility
 * services announce them as mutually exclusive choices.
 */
@Composable
private fun PhotoSheetLineColorSwatches(
    selectedColor: String,
    onSelected: (String) -> Unit
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val swatchShape = MaterialTheme.shapes.small
    val selectedSwatchBorder = BorderStroke(
        2.dp,
        colors.primary
    )
    val unselectedSwatchBorder = BorderStroke(
        tokens.layout.editorCropperBorderWidth,
        colors.outlineVariant
    )
    Column(
        modifier = Modifier.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        horizontalAlignment = Alignment.Start
    ) {
        PhotoSheetLineColorRows.forEach { rowColors ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                verticalAlignment = Alignment.Top
            ) {
                rowColors.forEach { color ->
                    val selected = selectedColor.equals(color, ignoreCase = true)
                    // Locale.ROOT keeps the upper-casing independent of the device language.
                    val colorName = when (color.uppercase(Locale.ROOT)) {
                        "#000000" -> "黑色"
                        "#2563EB" -> "蓝色"
                        "#AAAAAA" -> "灰色"
                        "#FF0000" -> "红色"
                        else -> "自定义颜色"
                    }
                    Surface(
                        selected = selected,
                        onClick = { onSelected(color) },
                        modifier = Modifier
                            .size(36.dp)
                            .semantics(mergeDescendants = true) {
                                contentDescription = "$colorName $color"
                                role = Role.RadioButton
                                this.selected = selected
                                stateDescription = if (selected) "已选择" else "未选择"
                            },
                        shape = swatchShape,
                        color = color.toPhotoSheetColor(),
                        border = if (selected) selectedSwatchBorder else unselectedSwatchBorder
                    ) {}
                }
            }
        }
    }
}

private const val PhotoSheetLineColorOptionsPerRow = 4

/**
 * The option list is cut into rows of four once, when the file's top-level values are initialized.
 * For example, six options give rows of four and two.
 */
private val PhotoSheetLineColorRows = photoSheetLineColorOptions
    .chunked(PhotoSheetLineColorOptionsPerRow)

/**
 * Maps a line-style id to the preview's dash pattern, whose intervals alternate on and off lengths
 * in pixels. "SOLID" returns null for a continuous line, and any unmatched id, including "DASHED",
 * gets the 14-on 8-off dash. Round caps extend each on-segment by half the stroke width at both
 * ends, so DOTTED's 2px segments show as dots.
 */
private fun String.photoSheetLineStylePreviewPathEffect(): PathEffect? {
    return when (this) {
        "DASH_DOT" -> PathEffect.dashPathEffect(
            intervals = floatArrayOf(14f, 7f, 2f, 7f),
            phase = 0f
        )
        "SOLID" -> null
        "DOTTED" -> PathEffect.dashPathEffect(
            intervals = floatArrayOf(2f, 8f),
            phase = 0f
        )
        else -> PathEffect.dashPathEffect(
            intervals = floatArrayOf(14f, 8f),
            phase = 0f
        )
    }
}

// Keeps at most six hex digits, upper-cased with a leading '#'; falls back to grey when none remain.
private fun String.toPhotoSheetHexInput(): String {
    // The filter also removes '#', so an already-prefixed value is not prefixed twice. take(6)
    // keeps the first six digits, e.g. "#12345678" gives "#123456".
    val hex = this
        .filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        .take(6)
        .uppercase(Locale.ROOT)
    return if (hex.isEmpty()) "#AAAAAA" else "#$hex"
}

/**
 * Turns colour text into an opaque Color. For example, "#2563EB" parses to 0x2563EB, and OR with
 * 0xFF000000 gives 0xFF2563EB with full alpha.
 */
fun String.toPhotoSheetColor(): Color {
    val hex = toPhotoSheetHexInput().removePrefix("#")
    // Only exactly six digits are parsed. Shorter input such as "#ABC" is not expanded as
    // shorthand but replaced by grey 0xAAAAAA. Since only hex characters survive normalization,
    // the parse itself cannot fail here.
    val rgb = hex.takeIf { it.length == 6 }?.toLongOrNull(16) ?: "AAAAAA".toLong(16)
    return Color(0xFF000000L or rgb)
}

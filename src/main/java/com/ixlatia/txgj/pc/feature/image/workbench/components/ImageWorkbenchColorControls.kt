/*
 * Draws colour pickers for the image workbench in two forms: a grid of wide swatch cards with
 * titles, and a wrapping row of small chips that ends with a custom-colour chip. Both forms turn
 * an option into a colour through resolveImageWorkbenchSwatchColor. That function tries the
 * option's swatchHex, id and title as hex strings before a short table of named ids. Options
 * matched by isTransparentOption draw a checkerboard instead of a fill. Selection comes in as an
 * id and goes out through callbacks, and none of these composables keep selection state of their
 * own.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.TxgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

// Empty slot content; renders nothing.
@Composable
internal fun ColorControlsEmptySlot() {
}

/**
 * Each option becomes one button, and each button takes an equal weight of its grid row. The id
 * comparison here is case-sensitive, unlike the ignoreCase match used by
 * ImageWorkbenchColorOptions, so "White" does not select an option with id "white".
 */
@Composable
internal fun ImageWorkbenchColorSwatchGrid(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int = 3,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    ImageWorkbenchOptionGridLayout(
        options = options,
        columns = columns,
        modifier = modifier,
    ) { option ->
        ImageWorkbenchColorSwatchButton(
            option = option,
            selected = selectedId == option.id,
            enabled = enabled,
            onClick = remember(enabled, onSelected, option) {
                {
                    // Clicks made while disabled are dropped here as well, so onSelected is only
                    // reached when enabled is true.
                    if (enabled) {
                        onSelected(option.id)
                    }
                }
            },
            modifier = Modifier.weight(1f),
            compact = compact,
        )
    }
}

@Composable
private fun ImageWorkbenchColorSwatchButton(
    option: ImageWorkbenchOption,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    val tokens = txgjPcTokens()
    // The semantics block is remembered on selected alone, so it is rebuilt only when the
    // selection changes. It marks the merged card as a radio button carrying that selected state.
    val semanticsProperties: SemanticsPropertyReceiver.() -> Unit = remember(selected) {
        {
            role = Role.RadioButton
            this.selected = selected
        }
    }
    TxgjInteractiveCard(
        enabled = enabled,
        selected = selected,
        modifier = modifier
            .height(
                if (compact) {
                    tokens.layout.controlContainerHeight
                } else {
                    tokens.layout.editorCropRatioOptionHeight
                },
            )
            .semantics(mergeDescendants = true, properties = semanticsProperties),
        onClick = onClick,
    ) { colors: TxgjPcInteractiveSurfaceColors ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardTitleGap),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Disabled swatches are dimmed only in compact mode; in the full size the swatch keeps
            // full alpha while disabled.
            val swatchModifier = Modifier
                .size(tokens.layout.titleBarControlIconSize)
                .alpha(if (compact && !enabled) tokens.state.disabledContentAlpha else 1f)
            if (option.isTransparentOption()) {
                ImageWorkbenchTransparencySwatch(modifier = swatchModifier)
            } else {
                // When the colour cannot be resolved, the swatch falls back to surfaceVariant, so
                // an option with no readable colour still shows a neutral box.
                Surface(
                    modifier = swatchModifier,
                    color = resolveImageWorkbenchSwatchColor(option) ?: MaterialTheme.colorScheme.surfaceVariant,
                    shape = MaterialTheme.shapes.small,
                    border = BorderStroke(
                        tokens.layout.editorCropperBorderWidth,
                        MaterialTheme.colorScheme.outlineVariant,
                    ),
                ) {}
            }
            // The title takes the width left over after the swatch and is cut to one ellipsised
            // line.
            Text(
                text = option.title,
                modifier = Modifier.weight(1f),
                color = colors.content,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * Quick colour swatches followed by a custom-colour swatch. The custom swatch shows
 * customColorHex and counts as selected when no quick colour has selectedId.
 */
@Composable
internal fun ImageWorkbenchColorOptions(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    enabled: Boolean,
    customColorHex: String?,
    spacing: Dp,
    onSelect: (String) -> Unit,
    onCustomColor: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // customSelected is true only when a custom colour exists and no quick option's id matches
    // selectedId, ignoring case. Example: with options white and black, selectedId "#FF0000" and
    // customColorHex "#FF0000", it is true. With selectedId "WHITE", it is false.
    val customSelected = customColorHex != null && options.none { it.id.equals(selectedId, ignoreCase = true) }
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing),
        verticalArrangement = Arrangement.spacedBy(spacing),
    ) {
        // Quick chips keep the order of the options list, and each is wrapped in a tooltip showing
        // its title. The custom chip always comes last.
        options.forEach { option ->
            ImageWorkbenchTooltip(text = option.title) {
                ImageWorkbenchColorChip(
                    color = resolveImageWorkbenchSwatchColor(option),
                    transparent = option.isTransparentOption(),
                    selected = option.id.equals(selectedId, ignoreCase = true),
                    enabled = enabled,
                    onClick = { if (enabled) onSelect(option.id) },
                )
            }
        }
        ImageWorkbenchTooltip(text = "自定义颜色") {
            // customColorHex is parsed with the same hex rules as the options. When it is null, or
            // in a form the parser rejects, color is null and the chip shows the plus sign.
            ImageWorkbenchColorChip(
                color = customColorHex?.toImageWorkbenchHexColorOrNull(),
                transparent = false,
                selected = customSelected,
                enabled = enabled,
                onClick = { if (enabled) onCustomColor() },
                customLabel = true,
            )
        }
    }
}

@Composable
private fun ImageWorkbenchColorChip(
    color: Color?,
    transparent: Boolean,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    customLabel: Boolean = false,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    // A transparent chip gets a transparent fill and draws the checkerboard as content; a null
    // colour falls back to surfaceVariant. Selection thickens the border and switches it to the
    // primary colour. Disabled chips are dimmed in every mode, unlike the grid swatch.
    Surface(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier
            .size(tokens.layout.controlContainerHeight)
            .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha)
            .semantics {
                role = Role.RadioButton
                this.selected = selected
            },
        shape = MaterialTheme.shapes.small,
        color = if (transparent) Color.Transparent else color ?: colors.surfaceVariant,
        border = BorderStroke(
            if (selected) tokens.layout.editorActiveCropFrameStrokeWidth else tokens.layout.editorCropperBorderWidth,
            if (selected) colors.primary else colors.outlineVariant,
        ),
    ) {
        // A custom chip that already has a colour, and any ordinary colour chip, has no content;
        // only its fill shows.
        when {
            transparent -> ImageWorkbenchTransparencySwatch(modifier = Modifier.fillMaxSize())
            // Without a custom colour yet, the custom swatch shows a plus sign.
            customLabel && color == null -> Box(contentAlignment = Alignment.Center) {
                Text(text = "+", color = colors.onSurfaceVariant, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

/**
 * Resolution runs in order: swatchHex, then id, then title, each parsed as hex. Only if all three
 * fail does the lowercased id pick a fixed colour from the table; otherwise the result is null.
 * Example: id "white" with no hex anywhere gives Color.White, but id "white" with swatchHex
 * "#000000" gives the parsed black.
 */
private fun resolveImageWorkbenchSwatchColor(option: ImageWorkbenchOption): Color? {
    val outputColor = option.swatchHex?.toImageWorkbenchHexColorOrNull()
        ?: option.id.toImageWorkbenchHexColorOrNull()
        ?: option.title.toImageWorkbenchHexColorOrNull()
    return outputColor ?: when (option.id.lowercase()) {
        "transparent" -> Color.Transparent
        "white" -> Color.White
        "black" -> Color.Black
        "red" -> Color(0xFFFF3B30)
        "blue" -> Color(0xFF1677FF)
        "light_gray" -> Color(0xFFE5E7EB)
        "soft_blue" -> Color(0xFF1677FF)
        else -> null
    }
}

/**
 * The id is trimmed and lowercased before matching; the title is only trimmed. A title matches
 * when it is exactly 透明 or starts with 透明 followed by a space, so "透明 PNG" counts and "透明度" does
 * not.
 */
fun ImageWorkbenchOption.isTransparentOption(): Boolean {
    val normalizedId = id.trim().lowercase()
    val normalizedTitle = title.trim()
    return normalizedId == "transparent" ||
        normalizedId == "transparentpng" ||
        normalizedId == "transparent_png" ||
        normalizedTitle == "透明" ||
        normalizedTitle.startsWith("透明 ")
}

@Composable
fun ImageWorkbenchTransparencySwatch(modifier: Modifier = Modifier) {
    val tokens = txgjPcTokens()
    val checkerLight = MaterialTheme.colorScheme.surface
    val checkerDark = MaterialTheme.colorScheme.outlineVariant
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = Color.Transparent,
        border = BorderStroke(
            tokens.layout.editorCropperBorderWidth,
            MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        // The draw lambda is remembered on the two theme colours, so it is recreated only when
        // they change.
        Canvas(
            modifier = Modifier.fillMaxSize(),
            onDraw = remember(checkerLight, checkerDark) {
                {
                    // 2x2 checkerboard
                    val cell = size.minDimension / 2f
                    // Each cell is half the shorter side, so a non-square area gets a square 2×2
                    // board anchored at the top left. Cells where row plus column is even use the
                    // surface colour. Example: a 20×30 px area gives 10 px cells covering 20×20.
                    repeat(2) { row ->
                        repeat(2) { column ->
                            drawRect(
                                color = if ((row + column) % 2 == 0) checkerLight else checkerDark,
                                topLeft = Offset(column * cell, row * cell),
                                size = Size(cell, cell),
                            )
                        }
                    }
                }
            },
        )
    }
}

// Accepts "#RRGGBB", "#AARRGGBB" and "0xAARRGGBB".
private fun String.toImageWorkbenchHexColorOrNull(): Color? {
    val normalized = trim()
    // The string is trimmed first, and only three shapes are accepted. "#" with 6 digits gets an
    // opaque FF alpha in front. "#" with 8 digits and "0x" with 8 digits are read as ARGB.
    // Anything else returns null, including the uppercase "0X" prefix. Example: "#112233" becomes
    // "FF112233".
    val argbHex = when {
        normalized.length == 7 && normalized[0] == '#' -> "FF${normalized.drop(1)}"
        normalized.length == 9 && normalized[0] == '#' -> normalized.drop(1)
        normalized.length == 10 && normalized.startsWith("0x") -> normalized.drop(2)
        else -> return null
    }
    // The explicit digit check rejects strings that toLongOrNull(16) would still accept, such as
    // "#-1234567", where the sign would give a negative value.
    if (argbHex.any { !it.isAsciiHexDigit() }) return null
    // Eight hex digits always fit in a Long, and Color(Long) reads the low 32 bits as alpha, red,
    // green and blue.
    val value = argbHex.toLongOrNull(16) ?: return null
    return Color(value)
}

/**
 * Only ASCII ranges are accepted, so full-width or other Unicode digits fail the check.
 */
private fun Char.isAsciiHexDigit(): Boolean {
    return this in '0'..'9' || this in 'A'..'F' || this in 'a'..'f'
}

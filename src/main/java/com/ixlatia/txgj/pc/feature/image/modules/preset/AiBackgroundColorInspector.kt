/*
 * Builds the inspector panel that edits an image's AI background fill: a row of quick colours with
 * a custom-colour entry and, when the session's background mode is "gradient", start and end
 * colour fields, eight two-colour presets, a swap button and a direction grid. All reads and
 * writes go through PresetImageFeatureSession: backgroundMode, backgroundColor and
 * setBackgroundColor per AiBackgroundColorTarget, plus the "gradientDirection" entry of
 * selectedValues. The only local state is which colour target has its picker dialog open. Editing
 * controls set it, and the dialog writes the chosen hex back to that target and then clears it.
 * Gradient previews, field swatches and preset tiles are drawn by AiBackgroundFillPreview, which
 * turns hex strings into opaque Compose colours and picks a brush from the direction string.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Gradient
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchColorOptions
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.TxgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.max

/**
 * Option ids are what selectBackgroundQuickColor receives and what quickColorId is compared
 * against. Three ids are the hex value itself, so a solid colour equal to one of them highlights
 * that chip. The transparent entry has a word id and no swatch.
 */
private val BackgroundQuickColors = listOf(
    ImageWorkbenchOption("#FF0000", "红色", swatchHex = "#FF0000"),
    ImageWorkbenchOption("#FFFFFF", "白色", swatchHex = "#FFFFFF"),
    ImageWorkbenchOption("#438EDB", "蓝色", swatchHex = "#438EDB"),
    ImageWorkbenchOption("transparent", "透明"),
)

/**
 * Built once from every CloudBackgroundGradientDirection entry. The id is direction.value, which
 * the grid stores under "gradientDirection" and the preview's when matches against.
 */
private val BackgroundDirections: List<ImageWorkbenchOption> = CloudBackgroundGradientDirection.entries.map { direction ->
    ImageWorkbenchOption(
        id = direction.value,
        title = when (direction) {
            // Three directions get a short title, and the rest reuse their label. The description
            // is always the full label, so the long form stays available for those three.
            CloudBackgroundGradientDirection.DiagonalDown -> "右下"
            CloudBackgroundGradientDirection.DiagonalUp -> "右上"
            CloudBackgroundGradientDirection.Radial -> "径向"
            else -> direction.label
        },
        description = direction.label,
    )
}

/**
 * Each triple holds a label, a start hex and an end hex. Every colour pair appears in both orders,
 * so a preset and its swapped form are separate tiles.
 */
private val BackgroundGradientColors = listOf(
    Triple("蓝白", "#2196F3", "#FFFFFF"),
    Triple("白蓝", "#FFFFFF", "#2196F3"),
    Triple("红白", "#FF0000", "#FFFFFF"),
    Triple("白红", "#FFFFFF", "#FF0000"),
    Triple("灰白", "#9B9B9B", "#FFFFFF"),
    Triple("白灰", "#FFFFFF", "#9B9B9B"),
    Triple("绿白", "#00FF00", "#FFFFFF"),
    Triple("白绿", "#FFFFFF", "#00FF00"),
)

@Composable
internal fun AiBackgroundColorInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // All three conditions must hold. A phase change, a running execution or losing the selected
    // image each disables every control and closes the dialog through the effect below.
    val enabled = context.phase == ImageWorkbenchPhase.Editing && !context.isExecuting && context.hasSelectedImage
    val mode = state.backgroundMode()
    // Keyed on state, so switching to another session starts with no dialog open.
    var colorTarget by remember(state) { mutableStateOf<AiBackgroundColorTarget?>(null) }

    // Close the colour dialog as soon as editing is no longer possible.
    LaunchedEffect(enabled) {
        if (!enabled) {
            colorTarget = null
        }
    }

    // Read whatever the mode is. It feeds the quick-colour selection only in "solid" mode, and it
    // is always the colour the custom picker opens with.
    val solidHex = state.backgroundColor(AiBackgroundColorTarget.Solid)
    // Quick colour chip that matches the current background mode.
    val quickColorId = when (mode) {
        "solid" -> solidHex
        "transparent" -> "transparent"
        else -> ""
    }

    // The gradient section is added after the quick colours, so switching modes only grows or
    // shrinks the panel below them.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        ImageWorkbenchToolbarSection(title = "背景颜色") {
            ImageWorkbenchColorOptions(
                options = BackgroundQuickColors,
                selectedId = quickColorId,
                enabled = enabled,
                customColorHex = solidHex.takeIf { mode == "solid" },
                spacing = tokens.layout.editorInspectorSectionGap,
                onSelect = { optionId -> selectBackgroundQuickColor(state, optionId) },
                onCustomColor = { colorTarget = AiBackgroundColorTarget.Solid },
            )
        }
        if (mode == "gradient") {
            BackgroundGradientControls(state, enabled, onEditColor = { colorTarget = it })
        }
    }

    // LaunchedEffect only runs after composition. Without takeIf, the dialog would still be shown
    // for one frame after enabled turns false and before colorTarget is cleared.
    colorTarget?.takeIf { enabled }?.let { target ->
        AiBackgroundColorDialog(
            state.backgroundColor(target),
            { hex ->
                state.setBackgroundColor(target, hex)
                // Clearing after the write closes the dialog. Dismissing it through the second
                // lambda clears the target without writing anything.
                colorTarget = null
            },
            { colorTarget = null },
        )
    }
}

@Composable
private fun BackgroundAdditionalColors(
    customHex: String?,
    gradientSelected: Boolean,
    enabled: Boolean,
    onCustomColor: () -> Unit,
    onGradient: () -> Unit
) {
    val tokens = txgjPcTokens()
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
        verticalAlignment = Alignment.Top
    ) {
        BackgroundAdditionalColorButton(
            label = "自定义颜色",
            icon = Icons.Outlined.Palette,
            selected = customHex != null,
            enabled = enabled,
            onClick = onCustomColor,
            modifier = Modifier.weight(1f),
            previewHex = customHex
        )
        BackgroundAdditionalColorButton(
            label = "渐变",
            icon = Icons.Outlined.Gradient,
            selected = gradientSelected,
            enabled = enabled,
            onClick = onGradient,
            modifier = Modifier.weight(1f),
            previewHex = null
        )
    }
}

@Composable
private fun BackgroundAdditionalColorButton(label: String, icon: ImageVector, selected: Boolean, enabled: Boolean, onClick: () -> Unit, modifier: Modifier, previewHex: String? = null) {
    val tokens = txgjPcTokens()
    // With a preview the tooltip and spoken text read as label, a middle dot, then the hex, e.g.
    // label · #438EDB. Without a preview they are just the label.
    val description = if (previewHex == null) label else "$label · $previewHex"
    ImageWorkbenchTooltip(description, modifier) {
        // Remembered so the semantics modifier receives the same lambda instance until selected or
        // description changes.
        val accessibilityLabel = remember(selected, description) {
            { semantics: SemanticsPropertyReceiver ->
                semantics.selected = selected
                semantics.contentDescription = description
            }
        }
        // mergeDescendants makes the card one accessibility node, described by the lambda above
        // instead of by its separate texts and icons.
        TxgjInteractiveCard(
            enabled = enabled,
            selected = selected,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(tokens.layout.controlContainerHeight)
                .semantics(mergeDescendants = true, properties = accessibilityLabel),
        ) { colors ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = tokens.layout.featureCardTitleGap,
                    ),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (previewHex != null) {
                    // The swatch paints its own colours rather than the card's content colours, so
                    // it is dimmed by alpha to match the disabled state.
                    AiBackgroundFillPreview(
                        start = previewHex,
                        modifier = Modifier
                            .size(tokens.layout.titleBarControlIconSize)
                            .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
                    )
                } else {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                        tint = colors.secondaryContent,
                    )
                }
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = colors.content,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                    tint = colors.secondaryContent,
                )
            }
        }
    }
}

@Composable
private fun BackgroundGradientControls(state: PresetImageFeatureSession, enabled: Boolean, onEditColor: (AiBackgroundColorTarget) -> Unit) {
    val tokens = txgjPcTokens()
    // Both colours are read during composition, so the preview, the fields and the preset
    // highlight all follow every setBackgroundColor call.
    val start = state.backgroundColor(AiBackgroundColorTarget.GradientStart)
    val end = state.backgroundColor(AiBackgroundColorTarget.GradientEnd)
    // With no stored direction this falls back to "vertical", which the preview's else branch also
    // draws, so the preview and the grid agree.
    val direction = state.selectedValues["gradientDirection"] ?: "vertical"
    // The swap button sits in the section's actions slot and shares the enabled flag with the
    // fields.
    ImageWorkbenchToolbarSection("颜色", actions = {
        GradientSwapButton(state = state, tokens = tokens, enabled = enabled)
    }) {
        Column(verticalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap)) {
            AiBackgroundFillPreview(
                start = start,
                end = end,
                direction = direction,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(tokens.layout.controlContainerHeight)
                    .semantics(properties = gradientPreviewSemantics()),
            )
            BackgroundColorField("起始颜色", start, enabled) { onEditColor(AiBackgroundColorTarget.GradientStart) }
            BackgroundColorField("结束颜色", end, enabled) { onEditColor(AiBackgroundColorTarget.GradientEnd) }
            // A preset overwrites both colours through the same helper the swap button uses.
            BackgroundGradientPresets(start, end, enabled) { first, second ->
                setGradientColors(state = state, first = first, second = second)
            }
        }
    }
    ImageWorkbenchToolbarSection("方向") {
        BackgroundGradientDirectionGrid(value = direction, ui = state, enabled = enabled)
    }
}

@Composable
private fun BackgroundColorField(label: String, hex: String, enabled: Boolean, onClick: () -> Unit) {
    val tokens = txgjPcTokens()
    ImageWorkbenchTooltip("编辑$label") {
        BackgroundColorFieldCard(
            tokens = tokens,
            label = label,
            value = hex,
            enabled = enabled,
            onClick = onClick
        )
    }
}

@Composable
private fun BackgroundGradientPresets(start: String, end: String, enabled: Boolean, onSelect: (String, String) -> Unit) {
    val tokens = txgjPcTokens()
    val gap = tokens.layout.featureCardDescriptionGap
    val swatchSize = tokens.layout.controlContainerHeight
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Eight swatches per row when they fit, otherwise four.
        val columns = when {
            // The threshold is eight swatch heights plus seven gaps. For example, a 32dp swatch
            // and a 4dp gap need at least 284dp of width.
            maxWidth >= swatchSize * 8 + gap * 7 -> 8
            else -> 4
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            modifier = Modifier.selectableGroup(),
        ) {
            // The eight presets fill one row at eight columns, or two rows at four columns.
            BackgroundGradientColors.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    rowItems.forEach { (label, first, second) ->
                        val selected = start == first && end == second
                        // weight(1f) splits the row evenly, so tile width follows the available
                        // width while the height stays fixed at swatchSize.
                        ImageWorkbenchTooltip(label, modifier = Modifier.weight(1f)) {
                            TxgjInteractiveCard(
                                selected = selected,
                                enabled = enabled,
                                onClick = { onSelect(first, second) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(swatchSize)
                                    .semantics { BackgroundGradientPresetSemantics(label, selected) },
                            ) { colors ->
                                BackgroundGradientPresetFill(first, second, gap, enabled, tokens, colors)
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun AiBackgroundFillPreview(
    start: String,
    end: String? = null,
    direction: String = "vertical",
    modifier: Modifier,
    shape: Shape = MaterialTheme.shapes.extraSmall,
) {
    // The thin outline keeps a white or light fill visible against the panel background.
    Surface(
        modifier = modifier,
        shape = shape,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.60f)),
    ) {
        AiBackgroundFillPreviewContent(start = start, end = end, direction = direction)
    }
}

// Falls back to white when the hex cannot be normalized or parsed.
private fun backgroundComposeColor(hex: String): Color {
    // The first character of the normalized string is dropped and the rest is parsed as base 16. A
    // normalized "#438EDB" becomes 0x438EDB.
    val value = normalizeCloudBackgroundHex(hex)?.drop(1)?.toLongOrNull(16) ?: 0x00FFFFFFL
    // The OR forces full opacity: 0x438EDB becomes 0xFF438EDB, and the fallback 0x00FFFFFF becomes
    // opaque white 0xFFFFFFFF.
    return Color((0xFF000000L or value))
}

// Paints a solid fill when no end colour is given, otherwise a two-colour gradient
// whose layout is chosen by direction.
@Composable
private fun AiBackgroundFillPreviewContent(
    start: String,
    end: String?,
    direction: String,
) {
    Canvas(Modifier.fillMaxSize()) {
        if (end == null) {
            drawRect(backgroundComposeColor(start))
        } else {
            val colors = listOf(backgroundComposeColor(start), backgroundComposeColor(end))
            // Any direction string not listed here, including the default, draws top to bottom.
            val brush = when (direction) {
                "horizontal" -> Brush.horizontalGradient(colors, startX = 0f, endX = size.width)
                "radial" -> Brush.radialGradient(colors, center = center, radius = max(size.width, size.height) * 0.58f)
                "diagonal_down" -> Brush.linearGradient(colors, start = Offset.Zero, end = Offset(size.width, size.height))
                "diagonal_up" -> Brush.linearGradient(colors, start = Offset(0f, size.height), end = Offset(size.width, 0f))
                else -> Brush.verticalGradient(colors, startY = 0f, endY = size.height)
            }
            drawRect(brush)
        }
    }
}

@Composable
private fun GradientSwapButton(
    state: PresetImageFeatureSession,
    tokens: TxgjPcTokens,
    enabled: Boolean,
) {
    // Remembered per session so the button keeps a stable callback. The lambda reads both colours
    // when it is clicked, not when it is composed, so it always swaps the current values.
    val onSwap = remember(state) {
        swapGradientAction(state)
    }
    ImageWorkbenchTooltip(
        text = "交换起始色与结束色",
        content = {
            IconButton(
                onClick = onSwap,
                enabled = enabled,
                modifier = Modifier.size(tokens.layout.controlContainerHeight),
            ) {
                Icon(
                    imageVector = Icons.Outlined.SwapHoriz,
                    contentDescription = "交换颜色",
                    modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                )
            }
        },
    )
}

/**
 * Passing end as first and start as second exchanges the two colours. Calling it twice restores
 * the original pair.
 */
private fun swapGradientAction(state: PresetImageFeatureSession): () -> Unit = {
    setGradientColors(
        state = state,
        first = state.backgroundColor(AiBackgroundColorTarget.GradientEnd),
        second = state.backgroundColor(AiBackgroundColorTarget.GradientStart),
    )
}

/**
 * Two separate writes, start first, so the session briefly holds the new start with the old end.
 */
private fun setGradientColors(
    state: PresetImageFeatureSession,
    first: String,
    second: String,
) {
    state.setBackgroundColor(AiBackgroundColorTarget.GradientStart, first)
    state.setBackgroundColor(AiBackgroundColorTarget.GradientEnd, second)
}

private fun gradientPreviewSemantics(): SemanticsPropertyReceiver.() -> Unit = {
    this.contentDescription = "渐变预览"
}

@Composable
private fun BackgroundGradientDirectionGrid(
    value: String,
    ui: PresetImageFeatureSession,
    enabled: Boolean,
) {
    // Five columns per row. The chosen id is written straight into selectedValues, which is the
    // same key BackgroundGradientControls reads back as the current direction.
    ImageWorkbenchOptionGrid(
        options = BackgroundDirections,
        selectedId = value,
        onSelected = { ui.selectedValues["gradientDirection"] = it },
        modifier = Modifier.selectableGroup(),
        columns = 5,
        enabled = enabled,
    )
}

@Composable
private fun BackgroundColorFieldCard(
    tokens: TxgjPcTokens,
    label: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TxgjInteractiveCard(
        enabled = enabled,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(tokens.layout.controlContainerHeight)
            .semantics(mergeDescendants = true) {
                // The merged node reads the label followed by the hex, so the value is announced
                // even though it is shown as separate text.
                contentDescription = "$label $value"
            },
    ) { content ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardTitleGap),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AiBackgroundFillPreview(
                start = value,
                modifier = Modifier
                    .size(tokens.layout.titleBarControlIconSize)
                    .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
            )
            Text(
                text = label,
                color = content.content,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The raw hex is shown exactly as stored, without normalization, while the swatch
            // beside it uses the parsed colour.
            Text(
                text = value,
                color = content.secondaryContent,
                style = MaterialTheme.typography.bodySmall,
            )
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                tint = content.secondaryContent,
            )
        }
    }
}

/**
 * Called from inside selectableGroup, so each tile is exposed as one radio option among the
 * presets with its own selected flag.
 */
private fun SemanticsPropertyReceiver.BackgroundGradientPresetSemantics(
    label: String,
    selected: Boolean,
) {
    contentDescription = label
    role = Role.RadioButton
    this.selected = selected
}

@Composable
private fun BackgroundGradientPresetFill(
    first: String,
    second: String,
    contentPadding: Dp,
    enabled: Boolean,
    tokens: TxgjPcTokens,
    content: TxgjPcInteractiveSurfaceColors,
) {
    // The row gap doubles as an inset, leaving a margin of card surface around the gradient on
    // every side. The preview is dimmed when disabled because its colours do not come from the
    // card's content colours.
    AiBackgroundFillPreview(
        start = first,
        end = second,
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
    )
}

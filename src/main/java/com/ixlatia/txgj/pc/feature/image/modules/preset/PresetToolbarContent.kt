/*
 * Turns preset toolbar sections and their items into Compose UI. Each item is dispatched by type
 * to a workbench widget that reads its current value from the session, keyed by the item's id, and
 * falls back to the item's default when nothing is stored. User edits go back into the session.
 * Option picks go through selectPresetToolbarOption, sliders through sliderValues, and text-like
 * items through textValues. Every write callback checks the enabled flag first, so a disabled
 * toolbar drops input even if a widget still fires. Dropdown-style options pair a shared 52dp
 * anchor surface with a menu whose open state lives only in the composable.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchColorSwatchGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchInfoRows
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchResultPanel
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSegmentedControl
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSliderRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.components.TxgjDropdownMenu
import com.ixlatia.txgj.pc.ui.components.TxgjDropdownMenuItem
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

/**
 * Height cap handed to TxgjDropdownMenu for every option dropdown in this file, whatever the
 * number of options.
 */
private val PresetDropdownMenuMaxHeight = 280.dp

/**
 * Draws a section's items inside an ImageWorkbenchToolbarSection that carries the section's title
 * and description. There is one exception: the "cloud_feature_description" section, when its only
 * item is a result panel, is drawn bare.
 */
@Composable
internal fun PresetToolbarSectionContent(
    section: PresetToolbarSection,
    state: PresetImageFeatureSession,
    enabled: Boolean = true
) {
    val visibleItems = section.items
    // Returning here keeps an empty section from leaving a titled frame with nothing in it.
    if (visibleItems.isEmpty()) return
    // A description section holding only a result panel is shown without the section frame.
    if (section.id == "cloud_feature_description" &&
        visibleItems.singleOrNull() is PresetToolbarItem.ResultPanel
    ) {
        // singleOrNull is non-null only for exactly one item, so a description section with two
        // items, or with a non-panel item, still gets the frame below.
        PresetToolbarItemsContent(
            items = visibleItems,
            state = state,
            enabled = enabled
        )
        return
    }
    ImageWorkbenchToolbarSection(
        title = section.title,
        description = section.description
    ) {
        PresetToolbarItemsContent(
            items = visibleItems,
            state = state,
            enabled = enabled
        )
    }
}

/**
 * Same items without any section frame, for callers that draw their own container. An empty
 * section again renders nothing.
 */
@Composable
internal fun PresetToolbarSectionItemsContent(
    section: PresetToolbarSection,
    state: PresetImageFeatureSession,
    enabled: Boolean = true
) {
    val visibleItems = section.items
    if (visibleItems.isEmpty()) return
    PresetToolbarItemsContent(
        items = visibleItems,
        state = state,
        enabled = enabled
    )
}

/**
 * Stacks the items top to bottom, spaced by the feature-card vertical padding token. Every item
 * gets the same session and enabled flag.
 */
@Composable
private fun PresetToolbarItemsContent(
    items: List<PresetToolbarItem>,
    state: PresetImageFeatureSession,
    enabled: Boolean = true
) {
    val tokens = txgjPcTokens()
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        horizontalAlignment = Alignment.Start
    ) {
        items.forEach { item ->
            PresetToolbarItemContent(
                item = item,
                state = state,
                enabled = enabled
            )
        }
    }
}

/**
 * Fixed-height clickable row used as the anchor of option dropdowns. It shows a title, an optional
 * second-line description, an optional leading icon and a trailing icon at the right edge.
 */
@Composable
internal fun ChangeSizeDropdownSurface(
    title: String,
    description: String,
    modifier: Modifier = Modifier,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: @Composable () -> Unit,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // The same interaction source is passed to the Surface, so the hover state collected here
    // tracks the pointer over the whole row.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // Container alpha switches between the hover and idle token alphas as hovered changes.
    Surface(
        onClick = remember(enabled, onClick) {
            {
                // The click lambda checks enabled again on top of Surface's own enabled parameter.
                // It is remembered on enabled and onClick, so a new callback or a toggled flag
                // rebuilds it.
                if (enabled) onClick()
            }
        },
        modifier = modifier
            .fillMaxWidth()
            .height(52.dp)
            .semantics(mergeDescendants = true) { role = Role.Button },
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        color = colorScheme.surfaceVariant.copy(
            alpha = if (hovered) tokens.state.hoverContainerAlpha else tokens.state.editorControlIdleContainerAlpha
        ),
        contentColor = colorScheme.onSurface,
        border = BorderStroke(
            tokens.layout.editorCropperBorderWidth,
            colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
        ),
        interactionSource = interactionSource
    ) {
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The spacer comes only with an icon, so a row without one starts its text right at
            // the horizontal padding.
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
            }
            // A blank description, for example "" or "  ", gives one bodyMedium title line.
            // Otherwise title and description stack in two smaller styles. Both branches take
            // weight(1f), which keeps the trailing icon pinned to the end.
            if (description.isBlank()) {
                Text(
                    text = title,
                    modifier = Modifier.weight(1f),
                    color = colorScheme.onSurface,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            } else {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = title,
                        color = colorScheme.onSurface,
                        style = MaterialTheme.typography.labelMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = description,
                        color = colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // Constant gap before the trailing icon, so a long ellipsized title never touches it.
            Spacer(Modifier.width(tokens.layout.featureCardDescriptionGap))
            trailingIcon()
        }
    }
}

/**
 * Renders one toolbar item by its type. The when covers every PresetToolbarItem case handled here
 * and stores edits in the session. compact asks the option, text and reference-image widgets for
 * denser variants.
 */
@Composable
internal fun PresetToolbarItemContent(
    item: PresetToolbarItem,
    state: PresetImageFeatureSession,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    compact: Boolean = false
) {
    // NumberField, TextField, ColorPicker and ReferenceImage all read and write this one store by
    // item.id, so two such items with the same id share a value.
    val textValues = state.textValues
    when (item) {
        is PresetToolbarItem.Options -> {
            // The default id is only read, never stored, so selectedValues stays empty until the
            // user actually picks an option.
            val selectedId = state.selectedValues[item.id] ?: item.defaultId
            // Keyed on item.id, state and enabled, so the lambda is rebuilt when any of them
            // changes. The enabled check inside still guards each call.
            val onSelected = remember(item.id, state, enabled) {
                { optionId: String ->
                    if (enabled) {
                        state.selectPresetToolbarOption(item.id, optionId)
                    }
                }
            }
            // In compact mode Grid, Segmented and Color all collapse into a compact option grid,
            // while Dropdown keeps its dropdown. For example, compact=true with Segmented gives
            // ImageWorkbenchOptionGrid(compact = true).
            if (compact && item.style != PresetOptionStyle.Dropdown) {
                ImageWorkbenchOptionGrid(
                    options = item.options,
                    selectedId = selectedId,
                    onSelected = onSelected,
                    modifier = modifier,
                    columns = item.columns,
                    enabled = enabled,
                    compact = true
                )
            } else {
                // Non-compact path: each style maps to its own widget, and the grid and color
                // styles honour item.columns.
                when (item.style) {
                    PresetOptionStyle.Grid -> ImageWorkbenchOptionGrid(
                        options = item.options,
                        selectedId = selectedId,
                        onSelected = onSelected,
                        modifier = modifier,
                        columns = item.columns,
                        enabled = enabled
                    )
                    PresetOptionStyle.Segmented -> ImageWorkbenchSegmentedControl(
                        options = item.options,
                        selectedId = selectedId,
                        onSelected = onSelected,
                        modifier = modifier,
                        enabled = enabled
                    )
                    PresetOptionStyle.Color -> ImageWorkbenchColorSwatchGrid(
                        options = item.options,
                        selectedId = selectedId,
                        onSelected = onSelected,
                        modifier = modifier,
                        columns = item.columns,
                        enabled = enabled
                    )
                    PresetOptionStyle.Dropdown -> PresetOptionDropdown(
                        options = item.options,
                        selectedId = selectedId,
                        onSelected = onSelected,
                        modifier = modifier,
                        enabled = enabled
                    )
                }
            }
        }

        is PresetToolbarItem.Slider -> {
            // Falls back to defaultValue until the slider is first moved. valueText below
            // truncates with toInt, so 12.7 with a "%" unit shows "12%".
            val value = state.sliderValues[item.id] ?: item.defaultValue
            ImageWorkbenchSliderRow(
                label = item.label,
                value = value,
                onValueChange = remember(item.id, state, enabled) {
                    { newValue: Float ->
                        if (enabled) {
                            // Writing into sliderValues is what makes the new value show up in the
                            // next composition.
                            state.sliderValues[item.id] = newValue
                        }
                    }
                },
                valueRange = item.valueRange,
                modifier = modifier,
                steps = item.steps,
                enabled = enabled,
                valueText = "${value.toInt()}${item.unit}"
            )
        }

        is PresetToolbarItem.NumberField -> {
            // Values stay as raw strings here. The min/max bounds and wheel step are passed to the
            // field widget, and nothing is parsed or clamped in this function.
            ImageWorkbenchNumberField(
                label = item.label,
                value = textValues[item.id] ?: item.defaultValue,
                onValueChange = remember(item.id, textValues, enabled) {
                    { value: String ->
                        if (enabled) {
                            textValues[item.id] = value
                        }
                    }
                },
                modifier = modifier,
                suffix = item.suffix,
                inputMode = item.inputMode,
                minValue = item.minValue,
                maxValue = item.maxValue,
                wheelStep = item.wheelStep,
                enabled = enabled
            )
        }

        is PresetToolbarItem.TextField -> {
            // The error text appears only when the item defines blankErrorText and the current
            // value is blank. A value of only spaces counts as blank.
            val value = textValues[item.id] ?: item.defaultValue
            ImageWorkbenchTextField(
                label = item.label,
                value = value,
                onValueChange = remember(item.id, textValues, enabled) {
                    { newValue: String ->
                        if (enabled) {
                            textValues[item.id] = newValue
                        }
                    }
                },
                modifier = modifier,
                suffix = item.suffix,
                placeholder = item.placeholder,
                showLabel = item.showLabel,
                enabled = enabled,
                singleLine = item.singleLine,
                minLines = item.minLines,
                maxLines = item.maxLines,
                maxLength = item.maxLength,
                showCharacterCounter = item.showCharacterCounter,
                errorText = item.blankErrorText?.takeIf { value.isBlank() },
                compact = compact
            )
        }

        is PresetToolbarItem.InfoRows -> {
            // The "picked_color" id switches to the color-picker rows. The session fills those
            // rows from item.rows, and copying is enabled only once the session reports a picked
            // result. Any other id shows item.rows unchanged.
            if (item.id == "picked_color") {
                ImageColorPickerInfoRows(
                    rows = state.imageColorPickerInfoRows(item.rows),
                    copyEnabled = state.imageColorPickerHasResult(),
                    modifier = modifier,
                )
            } else {
                ImageWorkbenchInfoRows(
                    rows = item.rows,
                    modifier = modifier
                )
            }
        }

        is PresetToolbarItem.ColorPicker -> {
            // Stored as a string like the other text items, and it falls back to the item's
            // default when the id has no entry yet.
            val value = textValues[item.id] ?: item.defaultValue
            PresetFreeColorPicker(
                label = item.label,
                value = value,
                onValueChange = remember(item.id, textValues, enabled) {
                    { newValue: String ->
                        if (enabled) {
                            textValues[item.id] = newValue
                        }
                    }
                },
                swatches = item.swatches,
                allowAlpha = item.allowAlpha,
                modifier = modifier,
                enabled = enabled
            )
        }

        is PresetToolbarItem.ReferenceImage -> {
            // A reference image has no default, so a missing entry becomes an empty string, which
            // the card shows with its empty title and description.
            val value = textValues[item.id].orEmpty()
            // The File is built from the trimmed path, while the card still receives the untrimmed
            // value. A blank path gives no file.
            val imageFile = value.trim().takeIf { it.isNotEmpty() }?.let(::File)
            // readable is looked up by the file's contentVersion in dualImageReferenceReadability.
            // It stays null when there is no file or when that version has no entry yet.
            PresetReferenceImageCard(
                label = item.label,
                value = value,
                emptyTitle = item.emptyTitle,
                emptyDescription = item.emptyDescription,
                onValueChange = remember(item.id, textValues, enabled) {
                    { newValue: String ->
                        if (enabled) {
                            textValues[item.id] = newValue
                        }
                    }
                },
                modifier = modifier,
                readable = imageFile?.let { file ->
                    state.dualImageReferenceReadability[file.contentVersion]
                },
                enabled = enabled,
                compact = compact
            )
        }

        is PresetToolbarItem.ResultPanel -> {
            // Display only: a result panel has no stored value and no callback.
            ImageWorkbenchResultPanel(
                title = item.title,
                body = item.body,
                modifier = modifier
            )
        }
    }
}

/**
 * Dropdown for option items. The anchor shows the current choice, and picking an entry reports its
 * id and closes the menu.
 */
@Composable
private fun PresetOptionDropdown(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    onSelected: (String) -> Unit,
    modifier: Modifier,
    enabled: Boolean
) {
    // An unknown selectedId falls back to the first option. An empty options list makes first()
    // throw, so callers must supply at least one option.
    val selectedOption = options.firstOrNull { it.id == selectedId } ?: options.first()
    // Open state is kept in the composable, not in the session, so it resets whenever this
    // dropdown leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Close the menu as soon as the control gets disabled.
    LaunchedEffect(enabled) {
        if (!enabled) expanded = false
    }

    // BoxWithConstraints exposes maxWidth, so the menu below opens exactly as wide as the anchor
    // row.
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
        // The description may be null on an option and becomes an empty string, which selects the
        // single-line anchor layout.
        ChangeSizeDropdownSurface(
            title = selectedOption.title,
            description = selectedOption.description.orEmpty(),
            enabled = enabled,
            onClick = remember(enabled) { { if (enabled) expanded = true } },
            trailingIcon = {
                Icon(
                    imageVector = Icons.Filled.ArrowDropDown,
                    contentDescription = null
                )
            }
        )
        // Requiring enabled here hides the menu right away, in the same frame the control turns
        // disabled, before the LaunchedEffect above resets expanded.
        TxgjDropdownMenu(
            expanded = expanded && enabled,
            onDismissRequest = { expanded = false },
            width = maxWidth,
            maxHeight = PresetDropdownMenuMaxHeight
        ) {
            options.forEach { option ->
                val selected = option.id == selectedOption.id
                TxgjDropdownMenuItem(
                    title = option.title,
                    selected = selected,
                    description = option.description,
                    onClick = remember(option, enabled, onSelected) {
                        {
                            // The selection is forwarded only while enabled, but the menu closes
                            // on every click either way.
                            if (enabled) onSelected(option.id)
                            expanded = false
                        }
                    }
                )
            }
        }
    }
}

/*
 * Builds the inspector panel for the photo-sheet preset by splitting the incoming toolbar
 * sections, by exact title, into three groups: primary sections, layout sections and the
 * custom-photo section. Each group is then drawn with its own content. Every control reads from
 * and writes back into the shared PresetImageFeatureSession maps (selectedValues, textValues,
 * transientValues), so these composables keep no state of their own. Both dialogs are driven only
 * by string flags in transientValues: "true" shows a dialog, and its dismiss or selection callback
 * sets the flag back to "false".
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Matching against these titles is exact string equality, so a section whose title differs by any
 * character falls into the layout group instead.
 */
private val PhotoSheetPrimarySectionTitles = setOf("证件照尺寸", "相纸尺寸", "自定义相纸")

@Composable
internal fun PhotoSheetImageFeatureInspector(
    sections: List<PresetToolbarSection>,
    state: PresetImageFeatureSession,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val transientValues = state.transientValues
    // The filtered lists are recomputed only when the sections key changes, not on every
    // recomposition.
    val primarySections = remember(sections) {
        sections.filter { it.title in PhotoSheetPrimarySectionTitles }
    }
    // Layout sections are everything that is neither primary nor the custom-photo section, so the
    // three lists never overlap. The custom-photo section never appears in the panel itself and is
    // shown only inside the dialog.
    val layoutSections = remember(sections) {
        sections.filter { it.title !in PhotoSheetPrimarySectionTitles && it.title != "自定义证件照" }
    }
    val customPhotoSections = remember(sections) {
        sections.filter { it.title == "自定义证件照" }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
    ) {
        // Primary sections are drawn in the order they appear in sections, not the order of the
        // title set. The paper-size title has no branch of its own and goes through the generic
        // else content.
        primarySections.forEach { section ->
            when (section.title) {
                "证件照尺寸" -> PhotoSheetPhotoSizeSectionContent(section = section, state = state)
                "自定义相纸" -> PhotoSheetCompactFields(section.items, state)
                else -> PresetToolbarSectionContent(section, state)
            }
        }

        PhotoSheetLayoutSettings(
            sections = layoutSections,
            state = state,
        )
    }

    // Only the exact string "true" opens the dialog; a missing key or any other value keeps it
    // hidden.
    if (transientValues["photoSheetCustomPhotoDialogVisible"] == "true") {
        PhotoSheetCustomSizeDialog(
            sections = customPhotoSections,
            state = state,
        )
    }
    if (transientValues["photoSheetMoreScenesDialogVisible"] == "true") {
        ChangeSizeMoreSizeDialog(
            selectedSizeId = state.textValues["photoSheetMoreSceneId"].orEmpty(),
            onDismiss = remember(transientValues) {
                { transientValues["photoSheetMoreScenesDialogVisible"] = "false" }
            },
            onSizeSelected = remember(state, transientValues) {
                { info ->
                    state.selectPhotoSheetMoreSceneSize(info)
                    // The chosen size is stored in the session first, and only then is the flag
                    // cleared, which closes the picker.
                    transientValues["photoSheetMoreScenesDialogVisible"] = "false"
                }
            },
        )
    }
}

@Composable
private fun PhotoSheetPhotoSizeSectionContent(
    section: PresetToolbarSection,
    state: PresetImageFeatureSession,
) {
    val tokens = txgjPcTokens()
    ImageWorkbenchToolbarSection(
        title = section.title,
        description = section.description,
        action = {
            PhotoSheetMoreScenesAction(
                onClick = remember(state) {
                    { state.transientValues["photoSheetMoreScenesDialogVisible"] = "true" }
                },
            )
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        ) {
            section.items.forEach { item ->
                PresetToolbarItemContent(item = item, state = state)
            }
            val requestedSizeOption = state.photoSheetMoreSceneOption()
            if (requestedSizeOption != null) {
                // The grid holds a single option whose own id is passed as the selection, so that
                // tile always shows as selected. The grid appears only while
                // photoSheetMoreSceneOption returns non-null.
                val defaultSelected = requestedSizeOption.id
                ImageWorkbenchOptionGrid(
                    options = listOf(requestedSizeOption),
                    selectedId = defaultSelected,
                    // Selecting the shown scene size reopens the scene picker.
                    onSelected = remember(state) {
                        {
                            state.transientValues["photoSheetMoreScenesDialogVisible"] = "true"
                        }
                    },
                    columns = 1,
                )
            }
        }
    }
}

@Composable
private fun PhotoSheetMoreScenesAction(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("多个热门制式")
    }
}

@Composable
private fun PhotoSheetLayoutSettings(
    sections: List<PresetToolbarSection>,
    state: PresetImageFeatureSession,
) {
    val tokens = txgjPcTokens()
    // associateBy keeps the last item for each id, so if two layout sections contain the same id,
    // the later one wins. Every lookup below uses a fixed id, and a missing id or an item of the
    // wrong type silently drops that control.
    val items = sections.flatMap(PresetToolbarSection::items).associateBy { it.id }
    val cutLineSection = sections.firstOrNull { it.title == "裁剪线" }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
    ) {
        // The safe cast means the orientation row renders only when the item is an Options item;
        // otherwise the section shows just its title.
        ImageWorkbenchToolbarSection(title = "排版方向") {
            (items["orientation"] as? PresetToolbarItem.Options)?.let { orientation ->
                PhotoSheetCompactOptions(orientation, state)
            }
        }
        ImageWorkbenchToolbarSection(
            title = "排版数量",
            action = {
                Text(
                    text = "每页 ${state.photoSheetRequestedCopies()} 张",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            },
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
            ) {
                (items["copiesMode"] as? PresetToolbarItem.Options)?.let { copiesMode ->
                    PhotoSheetCompactOptions(copiesMode, state)
                }
                items["copies"]?.let { copies ->
                    PresetToolbarItemContent(item = copies, state = state)
                }
            }
        }
        // listOfNotNull drops whichever of the two ids is absent, and PhotoSheetCompactFields then
        // keeps only NumberField items. DPI and margin therefore share one row, and only those
        // that exist are shown.
        PhotoSheetCompactFields(
            items = listOfNotNull(items["dpiText"], items["marginMmText"]),
            state = state,
        )
        Column(
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "裁剪线",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The switch reads its state through photoSheetShowCutLines, but writes go
                // straight to selectedValues["showLineOptions"] as the string "true" or "false".
                Switch(
                    checked = state.photoSheetShowCutLines(),
                    onCheckedChange = remember(state) {
                        { checked -> state.selectedValues["showLineOptions"] = checked.toString() }
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.onPrimary,
                        checkedTrackColor = MaterialTheme.colorScheme.primary,
                    ),
                )
            }
            // The cut-line section is drawn under the switch whether the switch is on or off.
            cutLineSection?.let { section ->
                PhotoSheetCutLineSectionContent(section = section, state = state)
            }
        }
        // A polite live region lets accessibility services announce the error when it appears or
        // changes, without interrupting current speech.
        state.photoSheetValidationError()?.let { error ->
            Text(
                text = error,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        }
    }
}

@Composable
private fun PhotoSheetCompactOptions(
    item: PresetToolbarItem.Options,
    state: PresetImageFeatureSession,
) {
    // The column count equals the option count, so every option sits in one row. When
    // selectedValues has no entry for the item, its defaultId is shown as selected. Choices go
    // through selectPresetToolbarOption rather than being written to the map here.
    ImageWorkbenchOptionGrid(
        options = item.options,
        selectedId = state.selectedValues[item.id] ?: item.defaultId,
        onSelected = remember(state, item) {
            { optionId -> state.selectPresetToolbarOption(item.id, optionId) }
        },
        columns = item.options.size,
        compact = true,
    )
}

@Composable
private fun PhotoSheetCompactFields(
    items: List<PresetToolbarItem>,
    state: PresetImageFeatureSession,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(txgjPcTokens().layout.editorOptionGridGap),
        verticalAlignment = Alignment.Top,
    ) {
        // Items that are not NumberField are skipped without notice. Each field gets weight 1f, so
        // two fields take half the row each and three take a third.
        items.filterIsInstance<PresetToolbarItem.NumberField>().forEach { item ->
            PhotoSheetCompactNumberField(
                item = item,
                state = state,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
internal fun PhotoSheetCompactNumberField(
    item: PresetToolbarItem.NumberField,
    state: PresetImageFeatureSession,
    modifier: Modifier,
) {
    PhotoSheetAuxiliaryField(
        label = item.label,
        modifier = modifier,
    ) {
        // showLabel is false because PhotoSheetAuxiliaryField already draws the label above the
        // input, which avoids showing it twice.
        ImageWorkbenchNumberField(
            label = item.label,
            value = state.textValues[item.id] ?: item.defaultValue,
            onValueChange = remember(state, item) {
                { value -> state.textValues[item.id] = value }
            },
            suffix = item.suffix,
            compact = true,
            showLabel = false,
            inputMode = item.inputMode,
            minValue = item.minValue,
            maxValue = item.maxValue,
            wheelStep = item.wheelStep,
        )
    }
}

@Composable
fun PhotoSheetAuxiliaryField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        content()
    }
}

@Composable
private fun PhotoSheetCustomSizeDialog(
    sections: List<PresetToolbarSection>,
    state: PresetImageFeatureSession,
) {
    val tokens = txgjPcTokens()
    // visible is fixed at true because the caller composes this dialog only while its flag is
    // "true". Confirm stays disabled until customPhotoSheetTargetSize returns a size. Confirm and
    // dismiss both call closePhotoSheetCustomPhotoDialog, differing only in whether the edits are
    // committed.
    AppDialog(
        visible = true,
        title = "自定义证件照尺寸",
        confirmText = "确定",
        confirmEnabled = state.customPhotoSheetTargetSize() != null,
        dismissText = "取消",
        onConfirm = remember(state) {
            { state.closePhotoSheetCustomPhotoDialog(commit = true) }
        },
        onDismiss = remember(state) {
            { state.closePhotoSheetCustomPhotoDialog(commit = false) }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
        ) {
            // Only the items of each section are drawn, without section headers, since the dialog
            // title already names the content.
            sections.forEach { section ->
                PresetToolbarSectionItemsContent(section = section, state = state)
            }
        }
    }
}

/*
 * Draws the inspector for the change-size preset, with a tab row that switches between template
 * sizes and custom size fields. Every choice is read from, and written back into, the session's
 * string maps. selectedValues holds "mode" and "selectedSize", textValues holds "dpiText" and
 * "changeSizeMoreSceneId", and transientValues holds the flag that opens the more-scene dialog.
 * The pixel size is worked out again on each recomposition through a chain of fallbacks. The
 * dialog is drawn after the main column, and only while its flag reads "true".
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SecondaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Pairs of mode key and tab label. The order of this list is the tab index order that
 * ChangeSizeModeTabs relies on.
 */
private val ChangeSizeModeTabItems = listOf(
    "common" to "模板尺寸",
    "custom" to "自定义尺寸",
)

/**
 * Handlers write into the session maps rather than local state, so the mode, size and dialog shown
 * here come only from those maps.
 */
@Composable
internal fun ChangeSizeImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // A missing "selectedSize" becomes an empty id, which matches no entry in the template grid.
    val selectedSizeId = state.selectedValues["selectedSize"].orEmpty()
    // A missing mode falls back to the template tab.
    val selectedMode = state.selectedValues["mode"] ?: "common"
    // The fallbacks run in this order: the preset's pixels for the id, then a size parsed from the
    // typed fields, then the workbench's current image size, then the module default. For example,
    // an empty id finds no preset, so if the typed fields don't parse, the workbench size is used.
    val selectedPixels = imageSizePresets[selectedSizeId]
        ?: state.selectedPixelsFromText()
        ?: context.selectedImageSize
        ?: changeSizeDefaultPixelSize
    // dpiText is the raw text shown in the field and defaults to "300". dpi is the parsed positive
    // value and can be null, in which case the switch to custom mode passes 300 instead.
    val dpiText = state.textValues["dpiText"] ?: "300"
    val dpi = state.positiveIntText("dpiText")
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        // "mode" is written before activateChangeSizeCustomMode runs, so the custom layout appears
        // even when the fields are not seeded from the selection.
        ChangeSizeModeTabs(
            selectedMode = selectedMode,
            onModeSelected = { mode ->
                state.selectedValues["mode"] = mode
                if (mode == "custom") {
                    // The fields are seeded from the selection only for a size that came from somewhere
                    // known: a preset id, the current more-scene id, or "custom_size" whose typed
                    // fields parse. Any other id switches to custom without it.
                    state.activateChangeSizeCustomMode(
                        selectedPixels = selectedPixels,
                        dpi = dpi ?: 300,
                        initializeFromSelection = selectedSizeId in imageSizePresets ||
                            selectedSizeId == state.textValues["changeSizeMoreSceneId"] ||
                            selectedSizeId == "custom_size" && state.selectedPixelsFromText() != null,
                    )
                }
            },
        )
        // weight(1f) gives this scrolling column the height left under the tabs, so only the
        // options scroll and the tab row stays in place.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(bottom = tokens.layout.sectionGap),
            verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        ) {
            // The custom fields get the resolved pixel size together with the raw dpi text, so any
            // size the fallback chain picked is passed to them.
            if (selectedMode == "custom") {
                ChangeSizeCustomSizeFields(
                    state = state,
                    selectedPixels = selectedPixels,
                    dpiText = dpiText,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    PresetPanelSectionLabel(
                        text = "常用尺寸",
                        modifier = Modifier.weight(1f),
                    )
                    // This button only sets the transient flag. The dialog itself is drawn at the
                    // end of the inspector.
                    TextButton(
                        onClick = {
                            state.transientValues["changeSizeMoreSceneDialogVisible"] = "true"
                        },
                    ) {
                        Text(
                            text = "更多场景",
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.primary,
                        )
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                            contentDescription = "更多场景",
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                // Picking a template forces the mode back to "common" and resets dpiText to "300",
                // so a dpi typed in custom mode does not carry over.
                ImageWorkbenchOptionGrid(
                    options = changeSizeCommonOptions,
                    selectedId = selectedSizeId,
                    onSelected = { id ->
                        state.selectedValues["mode"] = "common"
                        state.selectedValues["selectedSize"] = id
                        state.textValues["dpiText"] = "300"
                    },
                    columns = 2,
                )
                // When a more-scene size exists, it is shown as its own tile that is always marked
                // selected. Tapping it reopens the dialog rather than changing the selection.
                val moreSceneOption = state.changeSizeMoreSceneOption()
                if (moreSceneOption != null) {
                    ImageWorkbenchOptionGrid(
                        options = listOf(moreSceneOption),
                        selectedId = moreSceneOption.id,
                        onSelected = {
                            state.transientValues["changeSizeMoreSceneDialogVisible"] = "true"
                        },
                        columns = 1,
                    )
                }
                // The summary line appears only when the session returns a non-null text.
                state.changeSizeSelectionSummary()?.let { summary ->
                    Text(
                        text = summary,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
    // Only the exact string "true" opens the dialog. An absent flag or any other value keeps it
    // closed.
    if (state.transientValues["changeSizeMoreSceneDialogVisible"] == "true") {
        // The stored more-scene id is passed in so the dialog can mark it. Choosing a size first
        // updates the session, then clears the flag.
        ChangeSizeMoreSizeDialog(
            selectedSizeId = state.textValues["changeSizeMoreSceneId"].orEmpty(),
            onDismiss = {
                state.transientValues["changeSizeMoreSceneDialogVisible"] = "false"
            },
            onSizeSelected = { size ->
                state.selectChangeSizeMoreSceneSize(size)
                state.transientValues["changeSizeMoreSceneDialogVisible"] = "false"
            },
        )
    }
}

@Composable
private fun ChangeSizeModeTabs(
    selectedMode: String,
    onModeSelected: (String) -> Unit,
) {
    // Any mode other than "custom" is shown as the template tab.
    val normalizedMode = if (selectedMode == "custom") "custom" else "common"
    // normalizedMode is always one of the two keys in ChangeSizeModeTabItems, so indexOfFirst
    // always finds a match and never returns -1.
    val selectedIndex = ChangeSizeModeTabItems.indexOfFirst { it.first == normalizedMode }
    SecondaryTabRow(
        selectedTabIndex = selectedIndex,
        modifier = Modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
    ) {
        // Each tab passes its mode key, not its label, to onModeSelected.
        ChangeSizeModeTabItems.forEach { (mode, label) ->
            Tab(
                selected = normalizedMode == mode,
                onClick = { onModeSelected(mode) },
                text = {
                    Text(
                        text = label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
            )
        }
    }
}

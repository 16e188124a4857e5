/*
 * Renders a set of ImageWorkbenchOption choices as a grid of cards or as a Material 3 segmented
 * row, reporting the picked option's id through onSelected. ImageWorkbenchOptionGrid hands the
 * list to ImageWorkbenchOptionGridLayout, which splits it into fixed-width rows and calls back
 * once per option inside a RowScope. The grid then builds an ImageWorkbenchOptionButton for each
 * option, wrapped in a tooltip when asked to. Selection is held by the caller: an option is
 * selected only when its id equals selectedId.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Single-choice grid where every cell has weight 1, so the cells of a row share its width equally.
 * The click callback also checks enabled, so onSelected never fires while the grid is disabled.
 */
@Composable
fun ImageWorkbenchOptionGrid(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    columns: Int,
    enabled: Boolean = true,
    descriptionInTooltip: Boolean = false,
    compact: Boolean = false,
) {
    ImageWorkbenchOptionGridLayout(options, columns, modifier) { option ->
        if (descriptionInTooltip && !option.description.isNullOrBlank()) {
            // The weight sits on the tooltip because the tooltip is the direct Row child here, and
            // the button inside fills the tooltip's width instead.
            ImageWorkbenchTooltip(
                text = option.description,
                modifier = Modifier.weight(1f),
            ) {
                // The description is shown in the tooltip, so the button itself omits it.
                ImageWorkbenchOptionButton(
                    option = option.copy(description = null),
                    selected = selectedId == option.id,
                    enabled = enabled,
                    onClick = { if (enabled) onSelected(option.id) },
                    modifier = Modifier.fillMaxWidth(),
                    compact = compact,
                )
            }
        } else {
            // This branch is used when descriptionInTooltip is off or the description is null or
            // blank, so any description stays on the card itself.
            ImageWorkbenchOptionButton(
                option = option,
                selected = selectedId == option.id,
                enabled = enabled,
                onClick = { if (enabled) onSelected(option.id) },
                modifier = Modifier.weight(1f),
                compact = compact,
            )
        }
    }
}

/**
 * Row-major layout used by the grid, where the content lambda runs in RowScope so each caller can
 * give its cells a weight.
 */
@Composable
fun ImageWorkbenchOptionGridLayout(
    options: List<ImageWorkbenchOption>,
    columns: Int,
    modifier: Modifier,
    optionContent: @Composable RowScope.(ImageWorkbenchOption) -> Unit,
) {
    val layout = txgjPcTokens().layout
    // chunked rejects a size below 1, so a zero or negative column count is raised to 1, which
    // gives one option per row.
    val safeColumns = columns.coerceAtLeast(1)
    // The list is only rechunked when the options or column count change. For example, 5 options
    // in 3 columns give rows of 3 and 2, and the second row then gets one trailing spacer.
    val optionRows = remember(options, safeColumns) {
        options.chunked(safeColumns)
    }

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(layout.editorOptionGridGap),
    ) {
        optionRows.forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(layout.editorOptionGridGap),
                verticalAlignment = Alignment.Top,
            ) {
                rowOptions.forEach { option ->
                    optionContent(option)
                }
                // Fill the remaining cells of a short last row so items keep their width.
                repeat(safeColumns - rowOptions.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageWorkbenchSegmentedControl(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    onSelected: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // An empty list renders nothing at all, not even an empty row.
    if (options.isEmpty()) return
    SingleChoiceSegmentedButtonRow(
        modifier = modifier.fillMaxWidth(),
    ) {
        // itemShape takes the index and the total count so that only the first and last segments
        // get the row's outer rounded corners.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = option.id == selectedId,
                onClick = { if (enabled) onSelected(option.id) },
                shape = SegmentedButtonDefaults.itemShape(
                    index = index,
                    count = options.size,
                ),
                modifier = Modifier.weight(1f),
                enabled = enabled,
            ) {
                Text(
                    text = option.title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * A single option card with a title row, an optional transparency swatch before the title, and an
 * optional description line, each text clipped to one line with an ellipsis.
 */
@Composable
private fun ImageWorkbenchOptionButton(
    option: ImageWorkbenchOption,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
    compact: Boolean,
) {
    val layout = txgjPcTokens().layout
    // The card has a fixed height either way, using controlContainerHeight when compact and
    // editorCropRatioOptionHeight otherwise.
    TxgjInteractiveCard(
        enabled = enabled,
        selected = selected,
        modifier = modifier
            .height(if (compact) layout.controlContainerHeight else layout.editorCropRatioOptionHeight)
            .semantics(mergeDescendants = true) {
                // Merging the descendants and marking the card as a radio button lets
                // accessibility services read the whole card as one choice together with its
                // selected state.
                role = Role.RadioButton
                this.selected = selected
            },
        onClick = onClick,
    ) { colors ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = layout.featureCardTitleGap),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Options for which isTransparentOption is true show a 20 dp swatch before the
                // title.
                if (option.isTransparentOption()) {
                    ImageWorkbenchTransparencySwatch(modifier = Modifier.size(20.dp))
                }
                Text(
                    text = option.title,
                    color = colors.content,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Any non-null description, even a blank one, adds the gap and a second line. The
            // grid's tooltip branch passes null here to leave that line out.
            option.description?.let {
                Spacer(Modifier.size(layout.featureCardDescriptionGap))
                Text(
                    text = it,
                    color = colors.secondaryContent,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

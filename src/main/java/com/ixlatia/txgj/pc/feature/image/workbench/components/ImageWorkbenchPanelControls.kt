/*
 * Shared Compose building blocks for the image workbench inspector, used together in one pattern:
 * a section gives a titled column whose title row ends in caller-supplied action slots, and inside
 * its content callers place field rows, selectable label and value rows, result cards or
 * tooltip-wrapped controls. Every gap, padding and size is read from txgjPcTokens().layout during
 * composition, so changing a layout token restyles every inspector that uses these pieces. None of
 * them keeps state, except that each ImageWorkbenchTooltip call remembers its own tooltip
 * visibility.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * One label and its value, shown by [ImageWorkbenchInfoRows] and exported as plain text.
 */
data class ImageWorkbenchInfoRow(
    val label: String,
    val value: String,
)

/**
 * Shows the text on hover. Like the title bar tooltip, the popup never takes focus. TooltipBox puts
 * its modifier on an inner anchor, so the caller's modifier (weight, align) goes on a Box around it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImageWorkbenchTooltip(
    text: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier) {
        // The popup is placed above its anchor, and rememberTooltipState gives each call site its
        // own shown or hidden state, which survives recomposition.
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
            tooltip = { PlainTooltip { Text(text) } },
            state = rememberTooltipState(),
            focusable = false,
        ) { content() }
    }
}

/**
 * A titled group of controls in the inspector. The action slot sits at the end of the title row;
 * callers name it action or actions.
 */
@Composable
fun ImageWorkbenchToolbarSection(
    title: String,
    modifier: Modifier = Modifier,
    description: String? = null,
    action: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The layout tokens are read once here and used for both the column gap and the title-row gap.
    val layout = txgjPcTokens().layout
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) makes the title take all the width left over, which pushes the action
            // slots to the end of the row even when the title is short; a long title wraps instead
            // of squeezing them out.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Either slot, both, or neither may be given. When both are present, action comes
            // before actions, and a null slot adds nothing to the row. Each slot runs in the Row's
            // scope, so it can use weight or align itself.
            action?.invoke(this)
            actions?.invoke(this)
        }
        // Blank descriptions are skipped as well as null ones, because an empty Text would still
        // be a child of the Column and add an extra featureCardTitleGap.
        if (!description.isNullOrBlank()) {
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // content runs in this Column's scope, so each composable it emits becomes a direct child
        // and also gets featureCardTitleGap spacing below the title row.
        content()
    }
}

/**
 * Lays input fields side by side with the option grid's gap.
 */
@Composable
fun ImageWorkbenchFieldRow(
    modifier: Modifier = Modifier,
    content: @Composable RowScope.() -> Unit,
) {
    // Top alignment keeps fields of different heights lined up at their top edges; callers divide
    // the width by giving each child a weight through RowScope.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(txgjPcTokens().layout.editorOptionGridGap),
        verticalAlignment = Alignment.Top,
        content = content,
    )
}

/**
 * Labels on the start side, values on the end side; the values can be selected and copied.
 */
@Composable
fun ImageWorkbenchInfoRows(
    rows: List<ImageWorkbenchInfoRow>,
    modifier: Modifier = Modifier,
) {
    val layout = txgjPcTokens().layout
    // One SelectionContainer around the whole column lets a single drag select across several
    // rows, and the labels are included.
    SelectionContainer(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap),
        ) {
            rows.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The label has no weight, so the Row measures it first at its natural width.
                    Text(
                        text = row.label,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    // The value receives whatever width the label leaves, is pushed to the end
                    // side by TextAlign.End, and wraps onto more lines when long. The row's Top
                    // alignment keeps the label level with the value's first line.
                    Text(
                        text = row.value,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.End,
                    )
                }
            }
        }
    }
}

/**
 * A read-only card with a title and a body text, such as a feature description.
 */
@Composable
fun ImageWorkbenchResultPanel(
    title: String,
    body: String,
    modifier: Modifier = Modifier,
) {
    val layout = txgjPcTokens().layout
    // The Surface supplies the card background and rounded shape, while the padding sits on the
    // inner Column so the background reaches the card edges.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(
                horizontal = layout.featureCardHorizontalPadding,
                vertical = layout.featureCardVerticalPadding,
            ),
            verticalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurface,
            )
            // Only the body is inside a SelectionContainer; the title cannot be selected.
            SelectionContainer {
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

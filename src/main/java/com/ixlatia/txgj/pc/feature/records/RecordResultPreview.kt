/*
 * Renders the result area of a processing record. RecordResultPanel turns a result path into one
 * selectable line naming where the saved result lives, with a tooltip showing the full text.
 * RecordProcessingPreviewPlaceholder shows a muted, bordered box with a spinner while a record is
 * still processing. Both take everything they show from their parameters, and only the tooltip
 * keeps state of its own.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.nio.file.Files
import java.nio.file.Path

/**
 * Emits nothing when displayResultPath is null or isWorkbenchResultPath() is true for it, so the
 * caller's modifier is then never applied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun RecordResultPanel(
    displayResultPath: Path?,
    modifier: Modifier = Modifier,
) {
    val colors = MaterialTheme.colorScheme
    // The `== true` comparison turns a null path into false, so no path counts as a saved result.
    val isSavedResult = displayResultPath?.let { path -> !path.isWorkbenchResultPath() } == true
    // A saved file is shown by its containing folder; a saved folder is shown as is.
    val savedResultLocation =
        displayResultPath?.takeIf { isSavedResult }?.let { savedPath ->
            if (Files.isDirectory(savedPath)) {
                savedPath
            } else {
                // A root path has no parent, so it falls back to showing itself.
                savedPath.parent ?: savedPath
            }
        }
    savedResultLocation?.let { location ->
        TooltipBox(
            positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
            tooltip = {
                PlainTooltip {
                    // The tooltip repeats the whole location because the inline text below may be
                    // cut to one line.
                    Text(location.toString())
                }
            },
            state = rememberTooltipState(),
            modifier = modifier.fillMaxWidth(),
        ) {
            // Wrapping the text lets the user select and copy the location.
            SelectionContainer {
                // MiddleEllipsis keeps both the start and the end of a long path visible on the
                // single line.
                Text(
                    text = location.toString(),
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.MiddleEllipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@Composable
internal fun RecordProcessingPreviewPlaceholder(
    record: ProcessingRecord,
    minHeight: Dp,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .heightIn(min = minHeight)
                .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.large,
        color =
            MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = tokens.state.mutedContainerAlpha,
            ),
        contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border =
            BorderStroke(
                width = 1.dp,
                color =
                    MaterialTheme.colorScheme.outlineVariant.copy(
                        alpha = tokens.state.weakBorderAlpha,
                    ),
            ),
    ) {
        // Fills the Surface, which is at least minHeight tall, and centers the spinner inside the
        // section-gap padding.
        Box(
            modifier = Modifier.fillMaxSize().padding(tokens.layout.sectionGap),
            contentAlignment = Alignment.Center,
        ) {
            // Takes its accessible description from the record's status label, so the spinner is
            // announced with that status.
            CircularProgressIndicator(
                modifier =
                    Modifier
                        .size(36.dp)
                        .semantics { contentDescription = record.status.label },
                strokeWidth = 3.dp,
            )
        }
    }
}

/*
 * Builds the information column of a record detail view from up to three optional parts: a
 * standalone issue notice, a batch items section and the user prompt. RecordDetailInfoColumn works
 * out which parts apply from the record and the batch loading state passed in by the caller, and
 * draws nothing when none apply. DetailSection gives the prompt a titled block whose title is
 * exposed to accessibility as a heading.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus

@Composable
fun RecordDetailInfoColumn(
    record: ProcessingRecord,
    batchItems: List<ProcessingRecord>,
    batchItemsLoading: Boolean,
    batchItemsLoadError: String?,
    onRetryBatchItems: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Batch details are shown while loading, on a load error, or when any item did not succeed.
    val hasBatchDetails = record.kind == RecordKind.Batch && !record.isGifMakerFeature() &&
        (batchItemsLoading || !batchItemsLoadError.isNullOrBlank() || batchItems.any { it.status != RecordStatus.Success })
    // A blank prompt counts as no prompt, so it never produces an empty section.
    val prompt = record.userPrompt?.takeIf { it.isNotBlank() }
    // The standalone issue is suppressed whenever batch details are shown, so a failed batch with
    // a failing item gets only the batch section here, not this notice as well.
    val showStandaloneIssue = !hasBatchDetails && record.status.isIssue
    // Returning before Column means the caller's modifier never lays out an empty full-width
    // column.
    if (!hasBatchDetails && prompt == null && !showStandaloneIssue) return

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (showStandaloneIssue) {
            RecordIssueNotice(recordIssueDisplayMessage(record.issueMessage))
        }

        if (hasBatchDetails) {
            BatchItemsSection(
                recordId = record.id,
                batchItems = batchItems,
                isLoading = batchItemsLoading,
                loadError = batchItemsLoadError,
                onRetry = onRetryBatchItems,
            )
        }

        if (prompt != null) {
            // The prompt sits inside SelectionContainer so users can select and copy its text.
            DetailSection("提示词") {
                SelectionContainer {
                    Text(
                        text = prompt,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
fun DetailSection(
    title: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Heading semantics let screen readers treat the title as a section heading when
        // navigating.
        Text(
            text = title,
            modifier = Modifier.semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        content()
    }
}

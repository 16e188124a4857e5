/*
 * Provides Compose pieces for the records screen: a colored status tag, the multi-select action
 * bar, the empty-list message, date section headers, an error notice, and the section listing
 * unfinished batch items. Each takes plain values and callbacks from its caller and reports clicks
 * back through them; the only local state is the expanded flag in BatchItemsSection. Issue text
 * passes through recordIssueDisplayMessage before a batch row shows it, and each batch row reuses
 * StatusTag for its status.
 */
@file:JvmName("RecordsUiAtomsKt")

package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordStatus

import java.time.LocalDate

@Composable
internal fun StatusTag(status: RecordStatus) {
    val colors = MaterialTheme.colorScheme
    // Picks a background and content color pair; any status that is neither Success nor an issue
    // falls to the neutral surface-variant pair.
    val (background, foreground) = when {
        // Success is matched first, so it keeps tertiary colors even if isIssue also holds for
        // it.
        status == RecordStatus.Success -> colors.tertiaryContainer to colors.onTertiaryContainer
        status.isIssue -> colors.errorContainer to colors.onErrorContainer
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    Surface(shape = MaterialTheme.shapes.small, color = background, contentColor = foreground) {
        // The text shown is the status's own label, so the tag never formats or translates it
        // here.
        Text(text = status.label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Bar above the list while multi-select is on: selected count, select-all toggle, delete and exit.
 */
@Composable
internal fun RecordListActionHeader(
    selectedCount: Int,
    allVisibleSelected: Boolean,
    onToggleAll: () -> Unit,
    onDeleteClick: () -> Unit,
    onCancelClick: () -> Unit,
) {
    // The count text takes all spare width through weight(1f), which keeps the three buttons
    // pinned to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Limited to one line so a large count cannot push the buttons onto a second line.
        Text(
            text = "已选 $selectedCount 条",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurface,
            maxLines = 1,
        )
        TextButton(onClick = onToggleAll, contentPadding = PaddingValues(horizontal = 8.dp)) {
            // Only the label follows allVisibleSelected; whether the click selects or clears is
            // left to onToggleAll.
            Text(if (allVisibleSelected) "取消全选" else "全选", style = MaterialTheme.typography.labelMedium)
        }
        // Disabled with nothing selected, so the confirmation never opens for zero records.
        IconButton(onClick = onDeleteClick, enabled = selectedCount > 0, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = "删除所选记录", modifier = Modifier.size(18.dp))
        }
        // Leaving multi-select is always enabled, unlike delete, so the mode can be exited with
        // nothing selected.
        IconButton(onClick = onCancelClick, modifier = Modifier.size(32.dp)) {
            Icon(Icons.Outlined.Close, contentDescription = "退出多选", modifier = Modifier.size(18.dp))
        }
    }
}

/**
 * Shown in place of the list. A search that filters out every record gets its own text.
 */
@Composable
internal fun RecordListEmptyState(
    hasAnyRecords: Boolean,
    searchActive: Boolean,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            imageVector = Icons.Outlined.History,
            contentDescription = null,
            modifier = Modifier.size(32.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Both texts use the same test: with records present and a search active the no-match
        // wording shows; an active search over zero records still shows the general empty text,
        // since no keyword could help.
        Text(
            text = if (hasAnyRecords && searchActive) "没有匹配的记录" else "暂无处理记录",
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = if (hasAnyRecords && searchActive) "换个关键词试试" else "处理完成的图片会在这里留下记录",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Date section title of the list. Only the caller decides which header offers the multi-select
 * button: a null callback hides it.
 */
@Composable
internal fun RecordDateHeader(
    date: LocalDate,
    onEnterMultiSelect: (() -> Unit)?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 32.dp)
            .padding(start = 8.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Marked as a heading for accessibility services, so date groups can be reached as
        // headings.
        Text(
            text = dateGroupLabel(date),
            modifier = Modifier
                .weight(1f)
                .semantics { heading() },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Without a callback the row holds only the date text, which still spans the row through
        // its weight.
        if (onEnterMultiSelect != null) {
            TextButton(onClick = onEnterMultiSelect, contentPadding = PaddingValues(horizontal = 8.dp)) {
                Icon(Icons.Outlined.Checklist, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("多选", modifier = Modifier.padding(start = 4.dp), style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * Text for the issue notice. The cloud prompt is cut off because the detail shows it in its own
 * section.
 */
internal fun recordIssueDisplayMessage(issueMessage: String?): String =
    issueMessage
        ?.substringBefore("，提示词:")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: "处理未完成，未记录失败原因"

@Composable
internal fun RecordIssueNotice(message: String, modifier: Modifier = Modifier) {
    // Spans the full width and uses the error container colors, matching the issue color of
    // StatusTag.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.errorContainer,
        contentColor = MaterialTheme.colorScheme.onErrorContainer,
    ) {
        // Top alignment keeps the icon beside the first line when a long message wraps.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Outlined.ErrorOutline, contentDescription = null, modifier = Modifier.size(16.dp))
            Text(text = message, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * Lists the batch items that did not succeed, with loading and error states. At most five show
 * until expanded; the expansion resets for another record.
 */
@Composable
internal fun BatchItemsSection(
    recordId: Long,
    batchItems: List<ProcessingRecord>,
    isLoading: Boolean,
    loadError: String?,
    onRetry: () -> Unit,
) {
    // Keyed on recordId, so showing another record recreates the flag as false; for the same
    // record it survives reloads and retries.
    var expanded by remember(recordId) { mutableStateOf(false) }
    // Any status other than Success counts as unfinished. Example: 12 items with 4 successes give
    // 8 unfinished, 5 shown at first, and a button reading 展开全部（8）.
    val unfinishedItems = batchItems.filter { it.status != RecordStatus.Success }
    val shownItems = if (expanded) unfinishedItems else unfinishedItems.take(5)
    DetailSection("批次明细") {
        // Branch order matters: loading wins over an error, and neither shows the item list, so
        // stale items are hidden while a retry runs.
        when {
            isLoading -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("正在加载批次记录…", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }

            // A blank error string is treated as no error and falls through to the list branch.
            !loadError.isNullOrBlank() -> Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "批次记录加载失败：$loadError",
                    modifier = Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
                TextButton(onClick = onRetry) {
                    Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
                    Text("重试", modifier = Modifier.padding(start = 4.dp))
                }
            }

            else -> {
                // Successes are derived as total minus unfinished, so the count includes every
                // item, not only those shown.
                Text(
                    text = "共 ${batchItems.size} 项，成功 ${batchItems.size - unfinishedItems.size} 项",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                shownItems.forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Shows only the file name of the original path, falling back to
                            // displayPath when that path is null.
                            Text(
                                text = item.originalFilePath?.fileName?.toString() ?: item.displayPath,
                                style = MaterialTheme.typography.bodySmall,
                                maxLines = 1,
                                overflow = TextOverflow.MiddleEllipsis,
                            )
                            // Items with no issue message show just the name; a blank message
                            // still shows the default text from recordIssueDisplayMessage.
                            item.issueMessage?.let { message ->
                                Text(
                                    text = recordIssueDisplayMessage(message),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodySmall,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                        // Reuses StatusTag, so an unfinished item that is not an issue gets the
                        // neutral colors.
                        StatusTag(item.status)
                    }
                }
                // Shown only while some unfinished items are hidden; after expanding the two sizes
                // match and the button disappears, with no way to collapse again.
                if (unfinishedItems.size > shownItems.size) {
                    TextButton(onClick = { expanded = true }) {
                        Text("展开全部（${unfinishedItems.size}）")
                    }
                }
            }
        }
    }
}

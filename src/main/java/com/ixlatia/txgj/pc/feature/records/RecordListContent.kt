/*
 * Shows processing records grouped by local calendar date, with row selection, multi-select
 * deletion behind a confirmation dialog, and an optional load-more button. Three pieces of local
 * state work together: selectionMode, selectedIds, and pendingDeleteIds. Rows and headers change
 * selection mode and the selected ids. Any delete request only fills pendingDeleteIds, which opens
 * the dialog. Only the confirm button passes ids to onDeleteSelectedRecords, and it then removes
 * those ids from the selection. A LaunchedEffect keeps the selection limited to records currently
 * in the list.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import java.time.ZoneId

@Composable
internal fun RecordListPane(
    records: List<ProcessingRecord>,
    totalRecordCount: Int,
    hasAnyRecords: Boolean,
    searchQuery: String,
    selectedRecordId: Long?,
    onRecordSelected: (ProcessingRecord) -> Unit,
    canLoadMore: Boolean,
    onLoadMore: () -> Unit,
    onDeleteSelectedRecords: (Set<Long>) -> Unit,
    compact: Boolean,
    modifier: Modifier,
) {
    // Dates are taken in the system default zone, and zoneId is a remember key, so the grouping is
    // rebuilt if the zone changes between recompositions.
    val zoneId = ZoneId.systemDefault()
    val grouped = remember(records, zoneId) {
        // groupBy merges every record with the same date into one group, even when those records
        // are not next to each other. Groups keep first-appearance order, so records ordered
        // newest first produce newest dates first.
        records.groupBy { it.createdAt.atZone(zoneId).toLocalDate() }
    }
    var selectionMode by remember { mutableStateOf(false) }
    var selectedIds by remember { mutableStateOf(emptySet<Long>()) }
    // A null value means no dialog is open. A non-null value is the fixed set of ids waiting for
    // confirmation.
    var pendingDeleteIds by remember { mutableStateOf<Set<Long>?>(null) }
    val visibleRecordIds = remember(records) { records.map { it.id }.toSet() }
    // This is false for an empty list, so the header never reports "all selected" when there is
    // nothing to select. For example, with visible ids {1,2} and selected ids {1,2,5}, the result
    // is true.
    val allVisibleSelected = visibleRecordIds.isNotEmpty() && visibleRecordIds.all(selectedIds::contains)
    // This is remembered without keys because the lambda only reads and writes the delegated
    // state. Turning selection mode off also clears the selection.
    val enterMultiSelect = remember {
        {
            selectionMode = !selectionMode
            if (!selectionMode) selectedIds = emptySet()
        }
    }
    // It is keyed on allVisibleSelected because the lambda captures that value. For example, with
    // selected {1,2} and visible {1,2,3}, it adds ids to get {1,2,3}. Pressing it again removes
    // only the visible ids.
    val selectAllVisible = remember(allVisibleSelected, visibleRecordIds) {
        {
            selectedIds = if (allVisibleSelected) selectedIds - visibleRecordIds else selectedIds + visibleRecordIds
        }
    }
    // This runs again whenever the visible ids or the mode change. It drops selected ids that a
    // search or deletion removed from the list, and it leaves selection mode once the list is
    // empty.
    LaunchedEffect(visibleRecordIds, selectionMode) {
        if (selectionMode) {
            selectedIds = selectedIds.intersect(visibleRecordIds)
            if (visibleRecordIds.isEmpty()) {
                selectionMode = false
            }
        }
    }

    Column(modifier = modifier) {
        if (selectionMode) {
            RecordListActionHeader(
                selectedCount = selectedIds.size,
                allVisibleSelected = allVisibleSelected,
                onToggleAll = selectAllVisible,
                onDeleteClick = {
                    if (selectedIds.isNotEmpty()) pendingDeleteIds = selectedIds.toSet()
                },
                onCancelClick = enterMultiSelect,
            )
        }
        // hasAnyRecords and the search flag let the empty state tell "no records at all" apart
        // from "nothing matches the search".
        if (records.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(top = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                RecordListEmptyState(
                    hasAnyRecords = hasAnyRecords,
                    searchActive = searchQuery.isNotBlank(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(18.dp)
                        .semantics {
                            // A polite live region lets accessibility services announce the
                            // empty-state text when it appears.
                            liveRegion = LiveRegionMode.Polite
                        },
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Lazy item keys must be unique. Each date produces one "date-" key, and each
                // record produces one "record-" key built from its id.
                grouped.entries.forEachIndexed { index, entry ->
                    val date = entry.key
                    item(key = "date-$date") {
                        // Only the first date header offers the entry into multi-select, and only
                        // while that mode is off. Passing null hides the entry.
                        RecordDateHeader(
                            date = date,
                            onEnterMultiSelect = if (index == 0 && !selectionMode) {
                                enterMultiSelect
                            } else {
                                null
                            },
                        )
                    }
                    entry.value.forEach { record ->
                        item(key = "record-${record.id}") {
                            val checked = record.id in selectedIds
                            /**
                             * A context delete targets the whole selection only when this row is
                             * part of it. For example, with {3,4} selected, deleting from row 7
                             * targets {7} alone.
                             */
                            CompactRecordRow(
                                record = record,
                                selected = selectedRecordId == record.id,
                                compact = compact,
                                multiSelectMode = selectionMode,
                                checked = checked,
                                onCheckedChange = { isChecked ->
                                    selectedIds = if (isChecked) {
                                        selectedIds + record.id
                                    } else {
                                        selectedIds - record.id
                                    }
                                },
                                contextDeleteIds = if (selectionMode && selectedIds.contains(record.id)) {
                                    selectedIds
                                } else {
                                    setOf(record.id)
                                },
                                onDeleteRequested = { ids ->
                                    pendingDeleteIds = ids.toSet()
                                },
                                onMultiSelectClick = {
                                    if (selectionMode) {
                                        // The row toggles the mode. Entering from a row starts
                                        // with that row already selected, and leaving clears all
                                        // selections.
                                        selectionMode = false
                                        selectedIds = emptySet()
                                    } else {
                                        selectionMode = true
                                        selectedIds = setOf(record.id)
                                    }
                                },
                                onClick = { onRecordSelected(record) },
                            )
                        }
                    }
                }

                // The button shows how many records are loaded out of the total, for example
                // 50/120.
                if (canLoadMore) {
                    item(key = "load-more") {
                        TextButton(
                            onClick = onLoadMore,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 4.dp),
                        ) {
                            Text("加载更多（${records.size}/$totalRecordCount）")
                        }
                    }
                }
            }
        }
    }

    // On confirm, the handler reads pendingDeleteIds again and clears it to close the dialog. It
    // then skips an empty set, calls the delete callback, removes the deleted ids from the
    // selection, and leaves selection mode if nothing is left.
    pendingDeleteIds?.let { ids ->
        AlertDialog(
            onDismissRequest = { pendingDeleteIds = null },
            title = { Text(if (ids.size > 1) "删除所选记录" else "删除记录") },
            text = { Text("删除 ${ids.size} 条记录及其缓存，已保存文件不受影响。") },
            confirmButton = {
                TextButton(
                    onClick = {
                        val deleteIds = pendingDeleteIds ?: return@TextButton
                        pendingDeleteIds = null
                        if (deleteIds.isEmpty()) return@TextButton
                        onDeleteSelectedRecords(deleteIds)
                        selectedIds = selectedIds - deleteIds
                        if (selectedIds.isEmpty()) selectionMode = false
                    },
                ) {
                    // Dismissing the dialog and pressing Cancel both only clear pendingDeleteIds,
                    // so the selection stays unchanged.
                    Text("删除")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingDeleteIds = null }) {
                    Text("取消")
                }
            },
        )
    }
}

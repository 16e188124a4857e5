/*
 * Builds the records screen's derived view from a snapshot of processing records, the selected id
 * and the screen state. Records are ordered newest first, then split into roots and children
 * grouped by parent batch id. Roots are filtered by the search query, matching either themselves
 * or any child, and then paged. The function then resolves which record the detail pane shows and
 * where its batch items come from: the snapshot or separately loaded state. The whole derivation
 * reruns only when one of the remember keys changes.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind

/**
 * Immutable result of one derivation; childRecordsByParent holds each parent's children in the
 * same newest-first order.
 */
internal data class RecordsScreenModel(
    val rootRecordCount: Int,
    private val childRecordsByParent: Map<Long, List<ProcessingRecord>>,
    val displayRecords: List<ProcessingRecord>,
    val selectedRecordInSearch: ProcessingRecord?,
    val detailRecord: ProcessingRecord?,
    val selectedListRecordId: Long?,
    val visibleBatchItems: List<ProcessingRecord>,
    val visibleBatchItemsLoading: Boolean,
    val visibleBatchItemsLoadError: String?,
    val canLoadMore: Boolean,
)

@Composable
internal fun rememberRecordsScreenModel(
    recordsSnapshot: List<ProcessingRecord>,
    selectedRecordId: Long?,
    state: RecordsScreenState,
): RecordsScreenModel {
    /**
     * Copied into locals so each value can serve as a remember key; a change to any of them
     * recomputes the model.
     */
    val searchQuery = state.searchQuery
    val pageLimit = state.pageLimit
    val batchItems = state.batchItems
    val batchItemsLoading = state.batchItemsLoading
    val batchItemsLoadError = state.batchItemsLoadError
    val batchItemsRecordId = state.batchItemsRecordId

    return remember(
        recordsSnapshot,
        selectedRecordId,
        searchQuery,
        pageLimit,
        batchItems,
        batchItemsLoading,
        batchItemsLoadError,
        batchItemsRecordId,
    ) {
        // Ties on createdAt fall back to the higher id, so the order stays deterministic.
        val orderedRecords = recordsSnapshot.sortedWith(
            compareByDescending<ProcessingRecord> { it.createdAt }.thenByDescending { it.id },
        )
        val rootRecords = orderedRecords.filter { it.parentBatchId == null }
        val childRecordsByParent = orderedRecords
            .filter { it.parentBatchId != null }
            .groupBy { it.parentBatchId!! }
        // A root stays visible when only a child matches, e.g. a query hitting one batch item
        // keeps its batch.
        val searchedRootRecords = rootRecords.filter { record ->
            record.matchesSearchQuery(state.searchQuery) ||
                childRecordsByParent[record.id].orEmpty().any { it.matchesSearchQuery(state.searchQuery) }
        }
        val displayRecords = searchedRootRecords.take(state.pageLimit)
        // The selection may be a child record, not only a root.
        val selectedRecordCandidate = orderedRecords.firstOrNull { record ->
            selectedRecordId != null && record.id == selectedRecordId
        }
        val displayRootIds = searchedRootRecords.mapTo(mutableSetOf()) { it.id }
        // Keep the selection only while its root record is among the search results.
        val selectedRecordInSearch = selectedRecordCandidate?.takeIf { record ->
            displayRootIds.contains(record.parentBatchId ?: record.id)
        }
        // Falls back to the first displayed root when there is no selection or it was filtered
        // out.
        val detailRecord = selectedRecordInSearch ?: displayRecords.firstOrNull()
        // Batch items are shown oldest first, the reverse of the list order.
        val snapshotVisibleBatchItems = detailRecord
            ?.let { childRecordsByParent[it.id].orEmpty() }
            .orEmpty()
            .sortedWith(compareBy<ProcessingRecord> { it.createdAt }.thenBy { it.id })
        val visibleBatchItems = if (snapshotVisibleBatchItems.isNotEmpty()) {
            snapshotVisibleBatchItems
        } else if (state.batchItemsRecordId == detailRecord?.id) {
            state.batchItems
        } else {
            emptyList()
        }
        // Example: the detail batch has id 7 and the state holds items for id 3; this reports
        // loading even when batchItemsLoading is false.
        val visibleBatchItemsLoading = detailRecord?.kind == RecordKind.Batch &&
            visibleBatchItems.isEmpty() &&
            (state.batchItemsRecordId != detailRecord.id || state.batchItemsLoading)
        // Reports a load error only when the snapshot has no children and the loaded state belongs
        // to the detail record.
        val visibleBatchItemsLoadError = if (
            snapshotVisibleBatchItems.isEmpty() &&
            state.batchItemsRecordId == detailRecord?.id
        ) {
            state.batchItemsLoadError
        } else {
            null
        }
        // selectedListRecordId maps a child to its parent, so the list highlights the root row.
        RecordsScreenModel(
            rootRecordCount = rootRecords.size,
            childRecordsByParent = childRecordsByParent,
            displayRecords = displayRecords,
            selectedRecordInSearch = selectedRecordInSearch,
            detailRecord = detailRecord,
            selectedListRecordId = detailRecord?.let { it.parentBatchId ?: it.id },
            visibleBatchItems = visibleBatchItems,
            visibleBatchItemsLoading = visibleBatchItemsLoading,
            visibleBatchItemsLoadError = visibleBatchItemsLoadError,
            canLoadMore = displayRecords.size < searchedRootRecords.size,
        )
    }
}

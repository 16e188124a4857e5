/*
 * Holds the observable state of the records screen: the page limit, search text, the batch items
 * loaded for one record, a pending deletion, and bookkeeping for cloud result repair. Retries are
 * signalled by incrementing a generation counter rather than by loading anything here. Only the
 * counter, page limit and deletion setters are private; the other fields are written directly by
 * callers.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

internal class RecordsScreenState {
    var pageLimit by mutableIntStateOf(30)
        private set

    var searchQuery by mutableStateOf("")

    var batchItems by mutableStateOf<List<ProcessingRecord>>(emptyList())

    var batchItemsLoading by mutableStateOf(false)

    var batchItemsLoadError by mutableStateOf<String?>(null)

    var batchItemsRecordId by mutableStateOf<Long?>(null)

    var batchItemsLoadGeneration by mutableIntStateOf(0)
        private set

    var recordPendingDeletion by mutableStateOf<ProcessingRecord?>(null)
        private set

    var cloudRepairingRecordIds by mutableStateOf(emptySet<Long>())

    var cloudResultFailedRecordIds by mutableStateOf(emptySet<Long>())

    /**
     * A plain mutable map, not snapshot state, so writing to it triggers no recomposition.
     */
    val cloudRetryAfterMillis = mutableMapOf<Long, Long>()

    var cloudRepairGeneration by mutableIntStateOf(0)

    var cloudRepairRetryScheduled by mutableStateOf(false)

    // Keeps the page limit at least one page and never above the record count once there are more than one page.
    fun reconcilePageLimit(rootRecordCount: Int) {
        // Worked cases: 20 records reset the limit to 30; 75 records with a limit of 90 clamp it
        // to 75; 75 records with a limit of 60 keep 60.
        pageLimit = when {
            rootRecordCount <= 30 -> 30
            pageLimit > rootRecordCount -> rootRecordCount
            else -> pageLimit
        }
    }

    fun loadMore() {
        pageLimit += 30
    }

    fun retryCloudResults(ids: Collection<Long>) {
        // The set is replaced rather than mutated, so the state holder sees a new value; ids
        // already absent are ignored.
        cloudResultFailedRecordIds = cloudResultFailedRecordIds - ids.toSet()
        ids.forEach { id -> cloudRetryAfterMillis.remove(id) }
        cloudRepairGeneration += 1
    }

    fun retryBatchItems() {
        batchItemsLoadGeneration += 1
    }

    fun requestDeletion(record: ProcessingRecord) {
        recordPendingDeletion = record
    }

    fun clearDeletionRequest() {
        recordPendingDeletion = null
    }
}

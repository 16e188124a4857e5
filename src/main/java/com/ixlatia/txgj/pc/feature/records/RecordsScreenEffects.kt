/*
 * Runs the records screen's background work from Compose: it keeps the page limit in step with the
 * root record count, repairs cloud results for eligible records, and loads the child items of a
 * selected batch record. Both private effects read and write the shared RecordsScreenState and
 * return early when the session lease is absent or no longer current. The repair effect reruns
 * whenever cloudRepairGeneration changes. Each finished repair bumps that counter, and so does the
 * delayed tick from scheduleRetry, so the next pass can pick up further candidates.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun RecordsScreenEffects(
    state: RecordsScreenState,
    model: RecordsScreenModel,
    recordsSnapshot: List<ProcessingRecord>,
    recordService: RecordService,
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease?,
    messageHostState: AppMessageHostState,
) {
    // Keyed on the count alone, so the limit is reconciled only when the number of root records
    // changes.
    LaunchedEffect(model.rootRecordCount) {
        state.reconcilePageLimit(model.rootRecordCount)
    }
    RecordsCloudRepairEffect(
        state = state,
        recordsSnapshot = recordsSnapshot,
        selectedRecordId = model.detailRecord?.id,
        recordService = recordService,
        cloudImageTaskGateway = cloudImageTaskGateway,
        fileTransferGateway = fileTransferGateway,
        sessionService = sessionService,
        sessionLease = sessionLease,
    )
    RecordsBatchItemsEffect(
        state = state,
        detailRecord = model.detailRecord,
        recordsSnapshot = recordsSnapshot,
        recordService = recordService,
        sessionService = sessionService,
        sessionLease = sessionLease,
        messageHostState = messageHostState,
    )
}

@Composable
private fun RecordsCloudRepairEffect(
    state: RecordsScreenState,
    recordsSnapshot: List<ProcessingRecord>,
    selectedRecordId: Long?,
    recordService: RecordService,
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease?,
) {
    // Repairs launch in this remembered scope rather than in the LaunchedEffect's own scope. A new
    // snapshot or generation restarts the effect, and that restart must not cancel repairs already
    // in flight.
    val scope = rememberCoroutineScope()
    LaunchedEffect(
        recordsSnapshot,
        state.cloudRepairGeneration,
        sessionLease,
        selectedRecordId,
    ) {
        val lease = sessionLease ?: return@LaunchedEffect
        if (!sessionService.isAuthenticatedSessionLeaseCurrent(lease)) return@LaunchedEffect
        val repairingIds = state.cloudRepairingRecordIds
        // At most three records are repaired at the same time.
        val available = (3 - repairingIds.size).coerceAtLeast(0)
        if (available == 0) return@LaunchedEffect
        val failedIds = state.cloudResultFailedRecordIds
        // toMap copies the retry times, so the filter running on the IO dispatcher reads a fixed
        // view while finishing jobs change the live map.
        val readyFlags = state.cloudRetryAfterMillis.toMap()
        val now = System.currentTimeMillis()
        // Records that have never been delayed count as retry time 0 and are eligible at once. The
        // sort puts the selected record and its batch children first, then records that already
        // have a cloud result URL, then the earliest retry time.
        val candidates = withContext(Dispatchers.IO) {
            recordsSnapshot
                .asSequence()
                .filter { record ->
                    record.ownerUserId == lease.ownerUserId &&
                        record.id !in repairingIds &&
                        record.id !in failedIds &&
                        readyFlags.getOrDefault(record.id, 0L) <= now &&
                        record.needsCloudResultRepair()
                }
                .sortedWith(
                    compareByDescending<ProcessingRecord> { candidate ->
                        selectedRecordId != null && (candidate.id == selectedRecordId ||
                            candidate.parentBatchId == selectedRecordId)
                    }.thenByDescending { it.hasCloudResultUrl }
                        .thenBy { readyFlags.getOrDefault(it.id, 0L) },
                )
                .take(available)
                .toList()
        }
        if (candidates.isEmpty()) {
            // No candidate because every waiting record is still inside its delay would leave no
            // key change to rerun the effect, so a delayed tick is scheduled instead.
            if (readyFlags.values.any { it > now }) {
                scheduleRetry(state, scope)
            }
            return@LaunchedEffect
        }
        // The ids are marked as repairing before launch. Passes triggered by other jobs finishing
        // then skip these records and count them against the limit of three.
        state.cloudRepairingRecordIds = state.cloudRepairingRecordIds + candidates.map { it.id }
        candidates.forEach { record ->
            scope.launch {
                /**
                 * Completed is the default. The catch below replaces it with DownloadFailed for
                 * any exception that is not a cancellation.
                 */
                var outcome = CloudRecordRepairOutcome.Completed
                try {
                    outcome = repairCloudRecordResult(
                        recordService = recordService,
                        cloudImageTaskGateway = cloudImageTaskGateway,
                        fileTransferGateway = fileTransferGateway,
                        record = record,
                        sessionService = sessionService,
                        sessionLease = lease,
                    )
                } catch (error: Exception) {
                    rethrowIfCancellation(error)
                    outcome = CloudRecordRepairOutcome.DownloadFailed
                } finally {
                    // Runs whatever the outcome, so a record never stays stuck in the repairing
                    // set.
                    state.cloudRepairingRecordIds = state.cloudRepairingRecordIds - record.id
                    when (outcome) {
                        CloudRecordRepairOutcome.Retry -> {
                            // The generation bump starts a pass at once, and that pass skips this
                            // record until three seconds have passed. scheduleRetry then
                            // guarantees a pass after the delay ends.
                            state.cloudRetryAfterMillis[record.id] = System.currentTimeMillis() + 3_000
                            state.cloudRepairGeneration += 1
                            scheduleRetry(state, scope)
                        }
                        CloudRecordRepairOutcome.DownloadFailed -> {
                            // A record in this set is excluded by the candidate filter, so it is
                            // not tried again while it stays there.
                            state.cloudResultFailedRecordIds =
                                state.cloudResultFailedRecordIds + record.id
                            state.cloudRepairGeneration += 1
                        }
                        CloudRecordRepairOutcome.Completed -> {
                            // Success clears any earlier failure mark and retry time for the
                            // record.
                            state.cloudResultFailedRecordIds =
                                state.cloudResultFailedRecordIds - record.id
                            state.cloudRetryAfterMillis.remove(record.id)
                            state.cloudRepairGeneration += 1
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun RecordsBatchItemsEffect(
    state: RecordsScreenState,
    detailRecord: ProcessingRecord?,
    recordsSnapshot: List<ProcessingRecord>,
    recordService: RecordService,
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease?,
    messageHostState: AppMessageHostState,
) {
    // Keying on id and kind rather than the whole record avoids reloading when other fields of the
    // selected record change.
    LaunchedEffect(
        detailRecord?.id,
        detailRecord?.kind,
        recordsSnapshot,
        state.batchItemsLoadGeneration,
        sessionLease,
    ) {
        // A missing or stale lease clears the list and sets an error that tells the user to retry.
        val lease = sessionLease ?: run {
            state.batchItems = emptyList()
            state.batchItemsLoading = false
            state.batchItemsLoadError = "登录状态已变化，请重试"
            return@LaunchedEffect
        }
        if (!sessionService.isAuthenticatedSessionLeaseCurrent(lease)) {
            state.batchItems = emptyList()
            state.batchItemsLoading = false
            state.batchItemsLoadError = "登录状态已变化，请重试"
            return@LaunchedEffect
        }
        val record = detailRecord
        // With no selection, or a record that is not a batch, state is reset without an error.
        if (record == null || record.kind != RecordKind.Batch) {
            state.batchItemsRecordId = null
            state.batchItems = emptyList()
            state.batchItemsLoading = false
            state.batchItemsLoadError = null
            return@LaunchedEffect
        }

        state.batchItemsRecordId = record.id
        // Children already present in the snapshot are used directly, ordered by creation time
        // with id as a tie-breaker. The service is only queried when none are found.
        val loadedFromSnapshot = recordsSnapshot
            .filter { item -> item.parentBatchId == record.id && item.ownerUserId == lease.ownerUserId }
            .sortedWith(compareBy<ProcessingRecord> { it.createdAt }.thenBy { it.id })
        if (loadedFromSnapshot.isNotEmpty()) {
            state.batchItems = loadedFromSnapshot
            state.batchItemsLoading = false
            state.batchItemsLoadError = null
            return@LaunchedEffect
        }

        state.batchItems = emptyList()
        state.batchItemsLoading = true
        state.batchItemsLoadError = null
        try {
            state.batchItems = recordService.getBatchItems(record.id, lease.ownerUserId)
            // The session can change during the suspending fetch, so the lease is checked again
            // and a result belonging to the old session is discarded.
            if (!sessionService.isAuthenticatedSessionLeaseCurrent(lease)) {
                state.batchItems = emptyList()
            }
        } catch (ex: Exception) {
            rethrowIfCancellation(ex)
            state.batchItems = emptyList()
            // A fallback text is used when the exception has no localized message. The same text
            // then appears in the error message shown to the user.
            state.batchItemsLoadError = ex.localizedMessage ?: "未知错误"
            messageHostState.showMessage("批次记录加载失败：${state.batchItemsLoadError}", AppMessageType.Error)
        } finally {
            // Clears the loading flag on success and on failure.
            state.batchItemsLoading = false
        }
    }
}

/**
 * The flag allows at most one pending tick. After three seconds the flag is cleared and the
 * generation is bumped, which reruns the repair effect.
 */
private fun scheduleRetry(state: RecordsScreenState, scope: CoroutineScope) {
    if (state.cloudRepairRetryScheduled) return
    state.cloudRepairRetryScheduled = true
    scope.launch {
        delay(3_000)
        state.cloudRepairRetryScheduled = false
        state.cloudRepairGeneration += 1
    }
}

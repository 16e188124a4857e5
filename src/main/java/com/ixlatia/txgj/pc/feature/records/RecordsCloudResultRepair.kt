/*
 * Repairs item records whose cloud processing finished but whose local result file is missing,
 * empty, or still a workbench path outside the record's cache directory, using cloud identifiers
 * parsed from the record's error message. needsCloudResultRepair decides eligibility.
 * repairCloudRecordResult turns a result URL, use record or model task status into a repair
 * verdict, then either marks the record failed or downloads the result into CloudResultCache and
 * marks it successful, and finally recomputes the parent batch status. The session lease is
 * checked around every suspending call, and a stale lease aborts with CancellationException. The
 * record is read again before each write because it can change or be deleted while network calls
 * run.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.network.ModelTaskStatusResult
import com.ixlatia.txgj.pc.core.network.UseRecordResult
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.feature.support.CloudResultCache
import com.ixlatia.txgj.pc.feature.support.cloudFailureMessage
import com.ixlatia.txgj.pc.feature.support.cloudPrompt
import com.ixlatia.txgj.pc.feature.support.cloudRecordSummary
import com.ixlatia.txgj.pc.feature.support.withCloudPrompt
import com.ixlatia.txgj.pc.feature.support.withoutCloudSyncIssue
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException

/**
 * True when the message carries at least one of a record ID, a task ID or a result URL.
 */
internal val ProcessingRecord.hasCloudResultReference: Boolean
    get() = cloudRecordReference() != null

/**
 * True only when a URL is already in the message, so no cloud lookup is needed before downloading.
 */
internal val ProcessingRecord.hasCloudResultUrl: Boolean
    get() = cloudRecordReference()?.resultUrl != null

/**
 * Only non-failed, non-canceled items qualify, and only when their result file must be fetched and
 * a cloud reference exists to fetch it from.
 */
internal fun ProcessingRecord.needsCloudResultRepair(): Boolean {
    if (kind != RecordKind.Item || status == RecordStatus.Failed || status == RecordStatus.Canceled) return false
    // A valid file still counts as needing repair when it is a workbench result path outside this
    // record's cache directory, so the result is copied into the cache.
    val needsResultFile =
        processedFilePath.requiresCloudResultDownload() ||
            (processedFilePath?.let { it.isWorkbenchResultPath() && !it.startsWith(CloudResultCache.directory(this)) } == true)
    if (!needsResultFile) return false
    return hasCloudResultReference
}

internal suspend fun repairCloudRecordResult(
    recordService: RecordService,
    cloudImageTaskGateway: CloudImageTaskGateway,
    fileTransferGateway: FileTransferGateway,
    record: ProcessingRecord,
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease,
): CloudRecordRepairOutcome {
    ensureRecordsSessionCurrent(sessionService, sessionLease)
    // A record owned by another user is refused even when the lease is current.
    if (record.ownerUserId != sessionLease.ownerUserId) throw CancellationException("登录状态已变化，请重试")
    val reference = record.cloudRecordReference() ?: return CloudRecordRepairOutcome.Completed
    // Precedence is a URL in the message first, then a record ID lookup, then a task ID lookup.
    // With a URL, the summary keeps the message minus any sync-issue text, or falls back to a
    // generated one when that is blank.
    val repair =
        reference.resultUrl?.let { resultUrl ->
            CloudRepairResult.Success(
                resultUrl = resultUrl,
                summary =
                record.errorMessage.orEmpty()
                    .withoutCloudSyncIssue()
                    .ifBlank { "云端处理完成，结果: $resultUrl" },
            )
        } ?: when {
        reference.recordId != null -> {
            // The lease is checked before and after the request because it can change while the
            // call is suspended.
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            val response = cloudImageTaskGateway.getUseRecord(reference.recordId, sessionLease.token)
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            useRecordRepairResult(response)
        }

        reference.taskId != null -> {
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            val response = cloudImageTaskGateway.getModelTaskStatus(reference.taskId, sessionLease.token)
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            modelTaskRepairResult(response)
        }

        else -> null
    }

    // A null verdict comes from a failed request or from a reference with neither ID usable. Both
    // this case and a still-active task leave the record for a later retry.
    if (repair == null) return CloudRecordRepairOutcome.Retry
    when (repair) {
        is CloudRepairResult.Active -> return CloudRecordRepairOutcome.Retry

        is CloudRepairResult.Failed -> {
            // The record is read again because it may have been deleted or repaired while the
            // request ran.
            val latestBeforeFailure = recordService.getRecord(record.id, sessionLease.ownerUserId) ?: return CloudRecordRepairOutcome.Completed
            // Another path may already have repaired or failed the record, in which case nothing
            // is overwritten.
            if (!latestBeforeFailure.needsCloudResultRepair()) return CloudRecordRepairOutcome.Completed
            recordService.replaceRecord(
                latestBeforeFailure.copy(
                    status = RecordStatus.Failed,
                    errorMessage = repair.message.withCloudPrompt(latestBeforeFailure.errorMessage.cloudPrompt()),
                ),
                sessionLease.ownerUserId,
            )
            // The parent batch is recomputed only after the item's new status is stored, so the
            // aggregate sees it.
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            refreshParentBatchStatus(recordService, latestBeforeFailure, sessionService, sessionLease)
            return CloudRecordRepairOutcome.Completed
        }

        is CloudRepairResult.Success -> Unit
    }

    // The record is read again because the lookup above may have suspended.
    val latestBeforeDownload = recordService.getRecord(record.id, sessionLease.ownerUserId) ?: return CloudRecordRepairOutcome.Completed
    if (!latestBeforeDownload.needsCloudResultRepair()) return CloudRecordRepairOutcome.Completed
    val beforeDownloadSummary = repair.summary.withCloudPrompt(latestBeforeDownload.errorMessage.cloudPrompt())
    // The summary is written before downloading, so the URL persists even if the download fails.
    // The write is skipped when the text is unchanged.
    if (latestBeforeDownload.errorMessage != beforeDownloadSummary) {
        recordService.replaceRecord(
            latestBeforeDownload.copy(errorMessage = beforeDownloadSummary),
            sessionLease.ownerUserId,
        )
    }

    val cacheResult =
        CloudResultCache.getOrDownload(
            record = latestBeforeDownload,
            resultUrl = repair.resultUrl,
            fileTransferGateway = fileTransferGateway,
        ) {
            // The block handed to the cache aborts with CancellationException when the lease is
            // stale or the record has been deleted.
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            recordService.getRecord(record.id, sessionLease.ownerUserId) ?: throw CancellationException("记录已删除")
            Unit
        }

    return when (cacheResult) {
        is AppResult.Error -> CloudRecordRepairOutcome.DownloadFailed

        is AppResult.Success -> {
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            val latest = recordService.getRecord(record.id, sessionLease.ownerUserId) ?: return CloudRecordRepairOutcome.Completed
            // The eligibility check is repeated after the download for the same reason as before
            // it.
            if (!latest.needsCloudResultRepair()) return CloudRecordRepairOutcome.Completed
            recordService.replaceRecord(
                latest.copy(
                    processedFilePath = cacheResult.data.toPath(),
                    status = RecordStatus.Success,
                    errorMessage = repair.summary.withCloudPrompt(latest.errorMessage.cloudPrompt()),
                ),
                sessionLease.ownerUserId,
            )
            ensureRecordsSessionCurrent(sessionService, sessionLease)
            refreshParentBatchStatus(recordService, latest, sessionService, sessionLease)
            CloudRecordRepairOutcome.Completed
        }
    }
}

/**
 * Derives a batch's status and message from all of its items and writes them only when they
 * differ.
 */
private suspend fun refreshParentBatchStatus(
    recordService: RecordService,
    record: ProcessingRecord,
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease,
) {
    ensureRecordsSessionCurrent(sessionService, sessionLease)
    val parentBatchId = record.parentBatchId ?: return
    val parent = recordService.getRecord(parentBatchId, sessionLease.ownerUserId) ?: return
    ensureRecordsSessionCurrent(sessionService, sessionLease)
    val items = recordService.getBatchItems(parentBatchId, sessionLease.ownerUserId)
    ensureRecordsSessionCurrent(sessionService, sessionLease)
    // An empty batch leaves the parent untouched.
    if (items.isEmpty()) return
    // Order matters: any active item makes the batch Running. Otherwise Success plus Failed gives
    // PartialFailed, Canceled plus Failed gives Failed, and all Canceled gives Canceled.
    val parentStatus = when {
        items.any { it.status.isActive } -> RecordStatus.Running
        items.all { it.status == RecordStatus.Success } -> RecordStatus.Success
        items.any { it.status == RecordStatus.Success } -> RecordStatus.PartialFailed
        items.all { it.status == RecordStatus.Canceled } -> RecordStatus.Canceled
        else -> RecordStatus.Failed
    }
    val parentError = when (parentStatus) {
        // A running batch keeps its current message.
        RecordStatus.Running,
        RecordStatus.Waiting -> parent.errorMessage

        RecordStatus.Success -> null
        // The message of the first item that did not succeed becomes the batch's message.
        RecordStatus.PartialFailed,
        RecordStatus.Failed,
        RecordStatus.Canceled ->
            items.firstOrNull { it.status != RecordStatus.Success }?.errorMessage
    }
    // Writing only on change avoids a redundant replace and the session check after it.
    if (parent.status != parentStatus || parent.errorMessage != parentError) {
        recordService.replaceRecord(
            parent.copy(status = parentStatus, errorMessage = parentError),
            sessionLease.ownerUserId,
        )
        ensureRecordsSessionCurrent(sessionService, sessionLease)
    }
}

// A missing, non-regular, empty or unreadable file needs the cloud result downloaded again.
private fun Path?.requiresCloudResultDownload(): Boolean =
    this == null || !Files.isRegularFile(this) || runCatching { Files.size(this) <= 0 }.getOrDefault(true)

/**
 * A URL wins over the failed flag. Without either, the cloud work is treated as still active.
 */
private fun useRecordRepairResult(result: AppResult<UseRecordResult>): CloudRepairResult? =
    when (result) {
        is AppResult.Error -> null
        is AppResult.Success -> {
            val data = result.data
            val resultUrl = data.normalizedResultUrl
            when {
                resultUrl != null -> CloudRepairResult.Success(resultUrl, data.cloudRecordSummary())
                data.isFailed -> CloudRepairResult.Failed(data.cloudFailureMessage())
                else -> CloudRepairResult.Active
            }
        }
    }

/**
 * Uses the same verdict rules as useRecordRepairResult, applied to a model task status.
 */
private fun modelTaskRepairResult(result: AppResult<ModelTaskStatusResult>): CloudRepairResult? =
    when (result) {
        is AppResult.Error -> null
        is AppResult.Success -> {
            val data = result.data
            val resultUrl = data.normalizedResultUrl
            when {
                resultUrl != null -> CloudRepairResult.Success(resultUrl, data.cloudRecordSummary())
                data.isFailed -> CloudRepairResult.Failed(data.cloudFailureMessage())
                else -> CloudRepairResult.Active
            }
        }
    }

private suspend fun ensureRecordsSessionCurrent(
    sessionService: SessionService,
    sessionLease: AuthenticatedSessionLease,
) {
    // CancellationException is thrown so coroutine callers treat a changed login as cancellation,
    // not as a failure.
    if (!sessionService.isAuthenticatedSessionLeaseCurrent(sessionLease)) {
        throw CancellationException("登录状态已变化，请重试")
    }
}

// Cloud identifiers are embedded in the record's error message text.
private fun ProcessingRecord.cloudRecordReference(): CloudRecordReference? {
    val text = errorMessage.orEmpty()
    // The record ID must parse as a positive Long, so zero or too many digits yield null rather
    // than a bad lookup.
    val recordId = CloudRecordIdRegex.find(text)?.groupValues?.get(1)?.toLongOrNull()?.takeIf { it > 0 }
    val taskId = CloudTaskIdRegex.find(text)?.groupValues?.get(1)
    val resultUrl = CloudResultUrlRegex.find(text)?.groupValues?.get(1)
    // A message with none of the three labels yields no reference, which makes the record
    // ineligible.
    if (recordId == null && taskId == null && resultUrl == null) return null
    return CloudRecordReference(recordId = recordId, taskId = taskId, resultUrl = resultUrl)
}

/**
 * Example: a message containing the record ID label followed by ": 42" yields the captured value
 * 42. Optional whitespace is allowed after the colon.
 */
private val CloudRecordIdRegex = Regex("""${Regex.escape("云端记录ID:")}\s*(\d+)""")
/**
 * The capture stops at a full-width comma or whitespace, so a task ID followed by "，" and further
 * text yields only the ID.
 */
private val CloudTaskIdRegex = Regex("""${Regex.escape("任务ID:")}\s*([^，\s]+)""")
/**
 * A URL is captured with the same stop rule, so it must not contain whitespace or a full-width
 * comma.
 */
private val CloudResultUrlRegex = Regex("""${Regex.escape("结果:")}\s*([^，\s]+)""")

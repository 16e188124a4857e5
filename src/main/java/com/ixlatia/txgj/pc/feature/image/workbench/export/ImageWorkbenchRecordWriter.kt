/*
 * Records image workbench processing in the record store through RecordService, in two flows. In
 * the cloud flow, batch and item records are created up front and later updated one by one. The
 * batch status is then recomputed from its items by cloudBatchStatus and written back by
 * refreshCloudBatchRecord. In the result flow, persistResult either creates a batch with its
 * children (or a single GIF item) or reconciles an existing record with the saved and failed
 * files. Nearly every service call runs inside withRecordGuard, which checks the request's session
 * before and after the call, and every read or write passes request.recordOwnerUserId as the
 * expected owner.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessStatus
import java.io.File

/**
 * Holds no mutable state of its own; all record state lives behind recordService, so any method
 * may be called for any record the owner has.
 */
internal class ImageWorkbenchRecordWriter(private val recordService: RecordService) {

    /**
     * Creates one standalone Item record for a cloud job and returns the record the service gives
     * back. The summary is stored in errorMessage, so that field carries progress text as well as
     * errors.
     */
    suspend fun createCloudRecord(
        request: ImageWorkbenchProcessRequest,
        source: File?,
        status: RecordStatus,
        summary: String,
    ): ProcessingRecord = withRecordGuard(request) {
        recordService.createRecord(
            record = ProcessingRecord(
                id = 0L,
                kind = RecordKind.Item,
                featureId = request.feature.code,
                productId = request.feature.productId,
                originalFilePath = source?.toPath(),
                processedFilePath = null,
                status = status,
                errorMessage = summary,
            ),
            expectedOwnerUserId = request.recordOwnerUserId,
        )
    }

    /**
     * The batch is created first because its id is needed as parentBatchId for every item. Items
     * are created one call at a time in sourceFiles order, each Waiting with a fixed message. If a
     * guard stops the flow partway, the records created before that point remain.
     */
    suspend fun createCloudBatchRecords(
        request: ImageWorkbenchProcessRequest,
        summary: String,
    ): CloudBatchRecords {
        val batch = withRecordGuard(request) {
            recordService.createRecord(
                record = ProcessingRecord(
                    id = 0L,
                    kind = RecordKind.Batch,
                    featureId = request.feature.code,
                    productId = request.feature.productId,
                    originalFilePath = null,
                    processedFilePath = request.outputDirectory.toPath(),
                    status = RecordStatus.Running,
                    errorMessage = summary,
                ),
                expectedOwnerUserId = request.recordOwnerUserId,
            )
        }
        val items = request.sourceFiles.map { source ->
            withRecordGuard(request) {
                recordService.createRecord(
                    record = ProcessingRecord(
                        id = 0L,
                        parentBatchId = batch.id,
                        kind = RecordKind.Item,
                        featureId = request.feature.code,
                        productId = request.feature.productId,
                        originalFilePath = source.toPath(),
                        processedFilePath = null,
                        status = RecordStatus.Waiting,
                        errorMessage = "等待提交云端任务",
                    ),
                    expectedOwnerUserId = request.recordOwnerUserId,
                )
            }
        }
        return CloudBatchRecords(batch = batch, items = items)
    }

    /**
     * Replaces the record with a copy holding the new status and summary. A null output clears
     * processedFilePath rather than keeping the old value.
     */
    suspend fun updateCloudRecord(
        request: ImageWorkbenchProcessRequest,
        record: ProcessingRecord,
        output: File?,
        status: RecordStatus,
        summary: String,
    ) {
        withRecordGuard(request) {
            recordService.replaceRecord(
                record = record.copy(
                    processedFilePath = output?.toPath(),
                    status = status,
                    errorMessage = summary,
                ),
                expectedOwnerUserId = request.recordOwnerUserId,
            )
        }
    }

    /**
     * Recomputes the batch status from the items stored under record.id. An empty item list
     * returns without writing, so the batch keeps its current status. Example: items Success and
     * Failed give PartialFailed, with the Failed item's message.
     */
    suspend fun refreshCloudBatchRecord(
        request: ImageWorkbenchProcessRequest,
        record: ProcessingRecord,
    ) {
        val items = withRecordGuard(request) {
            recordService.getBatchItems(record.id, request.recordOwnerUserId)
        }
        if (items.isEmpty()) return
        val status = cloudBatchStatus(items)
        val errorMessage = when (status) {
            // While work is in progress, the batch shows the first active item's message, falling
            // back to the batch's own message when no active item has one.
            RecordStatus.Running, RecordStatus.Waiting -> items.firstOrNull { it.status.isActive }?.errorMessage ?: record.errorMessage
            RecordStatus.Success -> null
            // For finished batches with failures, the first non-Success item's message is used,
            // which may be null.
            RecordStatus.PartialFailed, RecordStatus.Failed, RecordStatus.Canceled -> items.firstOrNull { it.status != RecordStatus.Success }?.errorMessage
        }
        withRecordGuard(request) {
            recordService.replaceRecord(
                record = record.copy(status = status, errorMessage = errorMessage),
                expectedOwnerUserId = request.recordOwnerUserId,
            )
        }
    }

    /**
     * Only items still Waiting when re-read become Canceled; items already running or finished
     * keep their status.
     */
    suspend fun cancelCloudBatchRecords(
        request: ImageWorkbenchProcessRequest,
        records: CloudBatchRecords,
    ) {
        updateWaitingCloudBatchRecords(
            request = request,
            records = records,
            status = RecordStatus.Canceled,
            summary = "已取消处理",
        )
    }

    /**
     * Same as cancelling, but Waiting items become Failed with the caller's summary.
     */
    suspend fun failWaitingCloudBatchRecords(
        request: ImageWorkbenchProcessRequest,
        records: CloudBatchRecords,
        summary: String,
    ) {
        updateWaitingCloudBatchRecords(
            request = request,
            records = records,
            status = RecordStatus.Failed,
            summary = summary,
        )
    }

    /**
     * Each item is re-read by id instead of trusting initialItem, since its status may have
     * changed since creation; items the service no longer returns are skipped. Example: Success
     * and Waiting items become Success and Canceled, and the refresh then sets the batch to
     * PartialFailed.
     */
    private suspend fun updateWaitingCloudBatchRecords(
        request: ImageWorkbenchProcessRequest,
        records: CloudBatchRecords,
        status: RecordStatus,
        summary: String,
    ) {
        records.items.forEach { initialItem ->
            val item = withRecordGuard(request) {
                recordService.getRecord(initialItem.id, request.recordOwnerUserId)
            } ?: return@forEach
            if (item.status == RecordStatus.Waiting) {
                withRecordGuard(request) {
                    recordService.replaceRecord(
                        record = item.copy(status = status, errorMessage = summary),
                        expectedOwnerUserId = request.recordOwnerUserId,
                    )
                }
            }
        }
        refreshCloudBatchRecord(request, records.batch)
    }

    /**
     * The first check keeps a call from starting under a stale session. The second keeps a result
     * that finished after the session changed from being returned, because the block's value is
     * only handed back once that check returns normally.
     */
    private suspend fun <T> withRecordGuard(
        request: ImageWorkbenchProcessRequest,
        block: suspend () -> T,
    ): T {
        request.ensureSessionCurrent()
        return block().also { request.ensureSessionCurrent() }
    }

    /**
     * A non-null existingRecordId selects the update path and null selects creation. The result is
     * the id of the record written, or null when nothing was persisted.
     */
    suspend fun persistResult(
        existingRecordId: Long?,
        request: ImageWorkbenchProcessRequest,
        savedFiles: List<File>,
        failedFiles: List<ImageExportFailure>,
        outputsBySourcePath: Map<String, File>,
        status: ImageWorkbenchProcessStatus,
    ): Long? = if (existingRecordId != null) {
        updateExistingRecords(existingRecordId, request, savedFiles, failedFiles, outputsBySourcePath, status)
    } else {
        createRecords(request, savedFiles, failedFiles, outputsBySourcePath, status)
    }?.id

    /**
     * 将处理结果持久化为记录。
     *
     * GIF 独立保存为单条 Item 记录。
     */
    private suspend fun createRecords(
        request: ImageWorkbenchProcessRequest,
        savedFiles: List<File>,
        failedFiles: List<ImageExportFailure>,
        outputsBySourcePath: Map<String, File>,
        status: ImageWorkbenchProcessStatus,
    ): ProcessingRecord? {
        // No record is made when nothing was saved or the feature has no positive productId.
        // updateExistingRecords also falls back here, so the same rule applies when an existing
        // record has gone missing.
        if (savedFiles.isEmpty() || request.feature.productId <= 0) return null

        // GIF 独立保存为单条 Item 记录
        if (request.feature == AppFeature.GIF_MAKER) {
            val source = request.sourceFiles.firstOrNull()
            val output = savedFiles.first()
            return recordService.createRecordWithChildren(
                record = ProcessingRecord(
                    id = 0L,
                    kind = RecordKind.Item,
                    featureId = request.feature.code,
                    productId = request.feature.productId,
                    originalFilePath = source?.toPath(),
                    processedFilePath = output.toPath(),
                    status = status.toRecordStatus(),
                    errorMessage = failedFiles.firstOrNull()?.reason,
                ),
                children = emptyList(),
                expectedOwnerUserId = request.recordOwnerUserId,
                ensureSessionCurrent = request.ensureSessionCurrent,
            )
        }
        // Failures are keyed by absolute path; with duplicate paths, associateBy keeps the last
        // failure.
        val failedBySource = failedFiles.associateBy { it.sourceFile.absolutePath }
        val batch = ProcessingRecord(
            id = 0L,
            kind = RecordKind.Batch,
            featureId = request.feature.code,
            productId = request.feature.productId,
            originalFilePath = null,
            processedFilePath = request.outputDirectory.toPath(),
            status = status.toRecordStatus(),
        )
        // Children are built with parent id 0. The batch and children are handed together to
        // createRecordWithChildren, which also receives the session check instead of being wrapped
        // in withRecordGuard.
        val items = request.sourceFiles.map { source ->
            newItemRecord(
                request = request,
                parentBatchId = 0L,
                source = source,
                output = outputsBySourcePath[source.absolutePath],
                failure = failedBySource[source.absolutePath],
            )
        }
        return recordService.createRecordWithChildren(
            record = batch,
            children = items,
            expectedOwnerUserId = request.recordOwnerUserId,
            ensureSessionCurrent = request.ensureSessionCurrent,
        )
    }

    /**
     * Reconciles a previously stored record with this run's results. A record the service does not
     * return is treated as absent, and fresh records are created instead.
     */
    private suspend fun updateExistingRecords(
        recordId: Long,
        request: ImageWorkbenchProcessRequest,
        savedFiles: List<File>,
        failedFiles: List<ImageExportFailure>,
        outputsBySourcePath: Map<String, File>,
        status: ImageWorkbenchProcessStatus,
    ): ProcessingRecord? {
        val existing = withRecordGuard(request) {
            recordService.getRecord(recordId, request.recordOwnerUserId)
        } ?: return createRecords(request, savedFiles, failedFiles, outputsBySourcePath, status)

        // GIF 独立记录：直接替换为 GIF 输出信息
        if (request.feature == AppFeature.GIF_MAKER) {
            val output = savedFiles.firstOrNull()
            val updated = existing.copy(
                processedFilePath = output?.toPath(),
                status = status.toRecordStatus(),
                errorMessage = failedFiles.firstOrNull()?.reason,
            )
            withRecordGuard(request) {
                recordService.replaceRecord(updated, request.recordOwnerUserId)
            }
            return updated
        }

        // A single Item keeps its stored state when this run produced no file but the record
        // already has an output or is still active. Example: output null and existing status
        // active means no write, and the existing record is returned.
        if (existing.kind == RecordKind.Item) {
            val output = savedFiles.firstOrNull()
            val preserveCloudResult = output == null &&
                (existing.processedFilePath != null || existing.status.isActive)
            val updated = if (preserveCloudResult) {
                existing
            } else {
                existing.copy(
                    processedFilePath = output?.toPath(),
                    status = status.toRecordStatus(),
                    errorMessage = failedFiles.firstOrNull()?.reason,
                )
            }
            // Relies on value equality of the copy, so an unchanged record causes no write.
            if (updated != existing) {
                withRecordGuard(request) {
                    recordService.replaceRecord(updated, request.recordOwnerUserId)
                }
            }
            return updated
        }

        // The batch row is written before its items, so its status reflects this run even if item
        // updates stop partway.
        val updatedBatch = existing.copy(
            processedFilePath = request.outputDirectory.toPath(),
            status = status.toRecordStatus(),
            errorMessage = failedFiles.firstOrNull()?.reason,
        )
        withRecordGuard(request) {
            recordService.replaceRecord(updatedBatch, request.recordOwnerUserId)
        }
        val failedBySource = failedFiles.associateBy { it.sourceFile.absolutePath }
        // Existing items are indexed by their original path string. Items without a path share the
        // null key, and duplicates keep the last.
        val existingItems = withRecordGuard(request) {
            recordService.getBatchItems(recordId, request.recordOwnerUserId)
        }.associateBy { it.originalFilePath?.toString() }
        request.sourceFiles.forEach { source ->
            val output = outputsBySourcePath[source.absolutePath]
            val failure = failedBySource[source.absolutePath]
            // Outputs and failures are looked up by absolutePath, while existing items are looked
            // up by the path's string form.
            val current = existingItems[source.toPath().toString()]
            // An item counts as Success exactly when an output file exists, regardless of any
            // recorded failure.
            val itemStatus = if (output != null) RecordStatus.Success else RecordStatus.Failed
            // Sources without a stored item get a new child attached to recordId.
            if (current == null) {
                withRecordGuard(request) {
                    recordService.createRecord(
                        record = newItemRecord(request, recordId, source, output, failure),
                        expectedOwnerUserId = request.recordOwnerUserId,
                    )
                }
            } else {
                // An item with no new output, still active, and with a non-blank message is taken
                // as cloud work in progress, so its status and message are kept. processedFilePath
                // is still set from output, which is null here.
                val preserveCloudResult = output == null &&
                    current.status.isActive &&
                    !current.errorMessage.isNullOrBlank()
                withRecordGuard(request) {
                    recordService.replaceRecord(
                        record = current.copy(
                            parentBatchId = recordId,
                            processedFilePath = output?.toPath(),
                            status = if (preserveCloudResult) current.status else itemStatus,
                            errorMessage = if (preserveCloudResult) current.errorMessage else failure?.reason,
                        ),
                        expectedOwnerUserId = request.recordOwnerUserId,
                    )
                }
            }
        }
        // For non-AI features the batch is returned as written. For AI features, the batch status
        // is recomputed from its items and then re-read, and updatedBatch is returned if the
        // re-read yields nothing.
        if (!request.feature.isAiFeature) return updatedBatch
        refreshCloudBatchRecord(request, updatedBatch)
        return withRecordGuard(request) {
            recordService.getRecord(recordId, request.recordOwnerUserId)
        } ?: updatedBatch
    }

    /**
     * Builds an unsaved child Item; status depends only on whether output is non-null, and the
     * failure only supplies the message.
     */
    private fun newItemRecord(
        request: ImageWorkbenchProcessRequest,
        parentBatchId: Long,
        source: File,
        output: File?,
        failure: ImageExportFailure?,
    ): ProcessingRecord = ProcessingRecord(
        id = 0L,
        parentBatchId = parentBatchId,
        kind = RecordKind.Item,
        featureId = request.feature.code,
        productId = request.feature.productId,
        originalFilePath = source.toPath(),
        processedFilePath = output?.toPath(),
        status = if (output != null) RecordStatus.Success else RecordStatus.Failed,
        errorMessage = failure?.reason,
    )

    /**
     * An exhaustive mapping, so adding a process status forces this when to be updated.
     */
    private fun ImageWorkbenchProcessStatus.toRecordStatus(): RecordStatus = when (this) {
        ImageWorkbenchProcessStatus.Success -> RecordStatus.Success
        ImageWorkbenchProcessStatus.PartialFailed -> RecordStatus.PartialFailed
        ImageWorkbenchProcessStatus.Failed -> RecordStatus.Failed
    }

    /**
     * Order matters: any active item wins, then all-Success, then all-Canceled, then any Success.
     * Example: Success and Canceled give PartialFailed; Canceled and Failed give Failed.
     */
    private fun cloudBatchStatus(items: List<ProcessingRecord>): RecordStatus = when {
        items.any { it.status.isActive } -> RecordStatus.Running
        items.all { it.status == RecordStatus.Success } -> RecordStatus.Success
        items.all { it.status == RecordStatus.Canceled } -> RecordStatus.Canceled
        items.any { it.status == RecordStatus.Success } -> RecordStatus.PartialFailed
        else -> RecordStatus.Failed
    }
}

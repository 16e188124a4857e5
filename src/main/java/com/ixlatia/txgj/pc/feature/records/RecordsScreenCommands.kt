/*
 * Deletes processing records along with their local cache files, and moves a record's saved output
 * path. launchRecordDeletion runs deleteRecordsAndCache in a new coroutine and turns the result
 * into a success, warning or error message. deleteRecordsAndCache collects the target records,
 * including batch children, before it deletes anything, so any lookups through the service happen
 * while the rows still exist. saveRecordPath replaces a record's path and, for batch directories,
 * moves each item path under the new root.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchRecordDeletion(
    recordService: RecordService,
    recordsSnapshot: List<ProcessingRecord>,
    ids: Collection<Long>,
    selectedRecordId: Long?,
    successMessage: String,
    messageHostState: AppMessageHostState,
    onSelectedRecordDeleted: () -> Unit
) {
    launch {
        try {
            val result = deleteRecordsAndCache(
                recordService = recordService,
                recordsSnapshot = recordsSnapshot,
                ids = ids
            )
            // deletedIds also holds the children of deleted batches, so the callback fires even
            // when the selected record is an item inside a deleted batch.
            if (selectedRecordId != null && selectedRecordId in result.deletedIds) {
                onSelectedRecordDeleted()
            }
            if (result.failedCachePathCount > 0) {
                messageHostState.showMessage(
                    successMessage + "，但有 ${result.failedCachePathCount} 个本地缓存未能清理",
                    AppMessageType.Warning
                )
            } else {
                messageHostState.showMessage(successMessage, AppMessageType.Success)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that a cancelled scope is not reported to the user as a
            // failed deletion.
            error.rethrowIfCancellation()
            messageHostState.showMessage("删除失败：${error.localizedMessage ?: "未知错误"}", AppMessageType.Error)
        }
    }
}

internal suspend fun saveRecordPath(
    recordService: RecordService,
    record: ProcessingRecord,
    savedPath: Path
) {
    val originalPath = record.processedFilePath
    recordService.replaceRecord(record.copy(processedFilePath = savedPath), record.ownerUserId)
    // For non-batch records, or when there was no earlier path, only the top-level record is
    // updated.
    if (record.kind != RecordKind.Batch || originalPath == null) return
    if (!Files.isDirectory(originalPath) || !Files.isDirectory(savedPath)) return

    val oldRoot = originalPath.toAbsolutePath().normalize()
    recordService.getBatchItems(record.id, record.ownerUserId).forEach { item ->
        val old = item.processedFilePath?.toAbsolutePath()?.normalize() ?: return@forEach
        // Worked example: with oldRoot /out/a, item /out/a/x/1.png and savedPath /saved/b, the
        // item becomes /saved/b/x/1.png. Items outside oldRoot keep their path.
        if (old.startsWith(oldRoot)) {
            recordService.replaceRecord(
                item.copy(processedFilePath = savedPath.resolve(oldRoot.relativize(old))),
                record.ownerUserId
            )
        }
    }
}

internal suspend fun deleteRecordsAndCache(
    recordService: RecordService,
    recordsSnapshot: List<ProcessingRecord>,
    ids: Collection<Long>
): RecordDeleteResult {
    val selectedRecords = collectRecordsForDeletion(
        recordService = recordService,
        recordsSnapshot = recordsSnapshot,
        ids = ids
    )
    // Only the requested ids are passed to deleteRecord. Batch children add their cache files and
    // ids to the result but are not deleted one by one here.
    ids.distinct().forEach { id ->
        recordService.deleteRecord(id)
    }
    val failedCachePaths = deleteRecordCacheFiles(selectedRecords)
    return RecordDeleteResult(
        deletedIds = selectedRecords.mapTo(mutableSetOf()) { it.id },
        failedCachePathCount = failedCachePaths.size
    )
}

private suspend fun collectRecordsForDeletion(
    recordService: RecordService,
    recordsSnapshot: List<ProcessingRecord>,
    ids: Collection<Long>
): List<ProcessingRecord> {
    val recordsById = recordsSnapshot.associateBy { it.id }
    val childrenByParent = recordsSnapshot
        .filter { it.parentBatchId != null }
        .groupBy { it.parentBatchId }
    val targetRecords = mutableMapOf<Long, ProcessingRecord>()

    ids.distinct().forEach { id ->
        val record = recordsById[id] ?: recordService.getRecord(id) ?: return@forEach
        targetRecords[record.id] = record
        if (record.kind != RecordKind.Batch) return@forEach
        // Children in the snapshot are used first. The service is queried only when the snapshot
        // holds none for this batch.
        val children = childrenByParent[id].orEmpty().ifEmpty {
            recordService.getBatchItems(id)
        }
        children.forEach { child -> targetRecords[child.id] = child }
    }

    return targetRecords.values.toList()
}

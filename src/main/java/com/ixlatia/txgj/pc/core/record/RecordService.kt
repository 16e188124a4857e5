/*
 * Contract for storing processing records and publishing the current list as a StateFlow; most
 * operations also take an expected owner id alongside the record or id.
 */
package com.ixlatia.txgj.pc.core.record

import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

interface RecordService {
    fun observeRecords(): StateFlow<List<ProcessingRecord>>

    suspend fun refresh()

    suspend fun createRecord(record: ProcessingRecord, expectedOwnerUserId: Long?): ProcessingRecord

    /**
     * Persists a record together with its child records and runs a caller-supplied suspend
     * callback named ensureSessionCurrent.
     */
    suspend fun createRecordWithChildren(
        record: ProcessingRecord,
        children: List<ProcessingRecord>,
        expectedOwnerUserId: Long?,
        ensureSessionCurrent: suspend () -> Unit,
    ): ProcessingRecord

    suspend fun replaceRecord(record: ProcessingRecord, expectedOwnerUserId: Long?)

    /**
     * The default body always throws, so an implementation that does not override it rejects
     * renaming.
     */
    suspend fun renameResultFileReferences(source: Path, target: Path, expectedOwnerUserId: Long) {
        throw UnsupportedOperationException("当前记录服务不支持重命名结果文件")
    }

    suspend fun getRecord(id: Long, expectedOwnerUserId: Long? = null): ProcessingRecord?

    suspend fun getBatchItems(parentBatchId: Long, expectedOwnerUserId: Long? = null): List<ProcessingRecord>

    suspend fun deleteRecord(id: Long)
}

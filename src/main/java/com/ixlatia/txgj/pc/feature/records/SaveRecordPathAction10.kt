/*
 * Binds a RecordService into a suspend (ProcessingRecord, Path) -> Unit value. Each call hands the
 * record, its saved path and the bound service to saveRecordPath, and returns once that finishes.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordService
import java.nio.file.Path

private class SaveRecordPathRef10(
    private val recordService: RecordService,
) : suspend (ProcessingRecord, Path) -> Unit {
    override suspend fun invoke(record: ProcessingRecord, savedPath: Path) {
        saveRecordPath(
            recordService = recordService,
            record = record,
            savedPath = savedPath,
        )
    }
}

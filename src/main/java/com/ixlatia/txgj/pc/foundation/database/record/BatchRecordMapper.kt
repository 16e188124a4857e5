/*
 * Turns one eleven-column record row into a ProcessingRecord by passing every column unchanged to
 * DesktopRecordService.mapRecord, and implements Function11 so it can be given anywhere an
 * eleven-argument mapping function is accepted.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

private class BatchRecordMapper(private val service: DesktopRecordService) :
    Function11<Long, Long?, Long, String, String, Long, String?, String?, String, String?, Long, ProcessingRecord> {
    override fun invoke(
        id: Long,
        ownerUserId: Long?,
        createdAt: Long,
        sourceName: String,
        sourcePath: String,
        updatedAt: Long,
        processedFileName: String?,
        processedFilePath: String?,
        status: String,
        errorMessage: String?,
        sortOrder: Long
    ): ProcessingRecord {
        // Arguments must stay in mapRecord's parameter order, because swapping two String or two
        // Long columns would still compile.
        return service.mapRecord(
            id,
            ownerUserId,
            createdAt,
            sourceName,
            sourcePath,
            updatedAt,
            processedFileName,
            processedFilePath,
            status,
            errorMessage,
            sortOrder
        )
    }
}

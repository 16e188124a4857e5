/*
 * Points every record of the expected owner whose processed file path normalizes to the source
 * path at the target path instead. It does this in one database transaction under
 * recordMutationMutex, then republishes that owner's reloaded records.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import java.nio.file.Path

import kotlinx.coroutines.sync.withLock

internal suspend fun DesktopRecordService.renameResultFileReferencesLocked(
    expectedOwnerUserId: Long,
    normalizedSource: Path,
    normalizedTarget: Path
) {
    recordMutationMutex.withLock {
        val ownerUserId = checkNotNull(ownedUserIdOrNull(expectedOwnerUserId))
        val ownedRecords = database.transactionWithResult {
            val references = loadOwnedRecords(ownerUserId).filter { record ->
                record.processedFilePath?.toAbsolutePath()?.normalize() == normalizedSource
            }
            // If nothing matches, this throws before any record is rewritten, so the caller has to
            // reopen the records and retry.
            check(references.isNotEmpty()) { "结果记录已变化，请重新打开记录后重试" }
            references.forEach { record ->
                replaceOwnedRecord(record.copy(processedFilePath = normalizedTarget), ownerUserId)
            }
            loadOwnedRecords(ownerUserId)
        }
        if (currentOwnerUserIdOrNull() == ownerUserId) {
            records.value = ownedRecords
        }
    }
}

/*
 * Deletes one user's stored records and owned cache under recordMutationMutex, calling
 * assignLegacyRecordsIfNeeded before it loads the records whose cache is removed.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import kotlinx.coroutines.sync.withLock

internal suspend fun DesktopRecordService.clearUserDataLocked(ownerUserId: Long) {
    require(ownerUserId > 0) { "清理用户数据需要有效用户 ID" }
    recordMutationMutex.withLock {
        try {
            assignLegacyRecordsIfNeeded(ownerUserId)
            val ownedRecords = loadOwnedRecords(ownerUserId)
            deleteOwnedCache(ownerUserId, ownedRecords)
            queries.deleteByOwnerUserId(ownerUserId)
        } finally {
            // Runs in finally, so the published list is emptied even if a deletion step throws,
            // unless another user is current.
            if (currentOwnerUserIdOrNull() == null || currentOwnerUserIdOrNull() == ownerUserId) {
                records.value = emptyList()
            }
        }
    }
}

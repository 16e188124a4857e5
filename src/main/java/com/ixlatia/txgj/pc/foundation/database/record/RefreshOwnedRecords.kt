/*
 * Returns the given owner's records after calling assignLegacyRecordsIfNeeded. A null owner ID
 * skips both calls and yields an empty list.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

private fun DesktopRecordService.refreshOwnedRecords(ownerUserId: Long?): List<ProcessingRecord> {
    return ownerUserId?.let { activeOwnerUserId ->
        assignLegacyRecordsIfNeeded(activeOwnerUserId)
        loadOwnedRecords(activeOwnerUserId)
    }.orEmpty()
}

/*
 * Orders processing records by createdAt, oldest first. Equal timestamps compare as 0, which
 * leaves ties to a tie-breaker such as ThenByIdComparator.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

private class CreatedAtComparator : Comparator<ProcessingRecord> {
    override fun compare(a: ProcessingRecord, b: ProcessingRecord): Int {
        return compareValues(a.createdAt, b.createdAt)
    }
}

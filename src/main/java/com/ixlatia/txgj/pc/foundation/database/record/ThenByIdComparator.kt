/*
 * Breaks the wrapped comparator's ties by ascending id. For example, two records that both have
 * createdAt 100, with ids 7 and 3, sort as 3 then 7.
 */
package com.ixlatia.txgj.pc.foundation.database.record

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

private class ThenByIdComparator(private val thenBy: Comparator<ProcessingRecord>) : Comparator<ProcessingRecord> {
    override fun compare(a: ProcessingRecord, b: ProcessingRecord): Int {
        val previousCompare = thenBy.compare(a, b)
        return if (previousCompare != 0) previousCompare else compareValues(a.id, b.id)
    }
}

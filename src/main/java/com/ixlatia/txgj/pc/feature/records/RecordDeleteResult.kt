/*
 * Holds the ids of deleted records and a count of cache paths that failed.
 */
package com.ixlatia.txgj.pc.feature.records

data class RecordDeleteResult(
    val deletedIds: Set<Long>,
    val failedCachePathCount: Int,
)

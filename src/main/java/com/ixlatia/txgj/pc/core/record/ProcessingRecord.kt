/*
 * Immutable processing record: Batch rows group Item rows through parentBatchId, either file path
 * may be absent, and createdAt defaults to the moment of construction.
 */
package com.ixlatia.txgj.pc.core.record

import java.nio.file.Path
import java.time.Instant

data class ProcessingRecord(
    val id: Long,
    val parentBatchId: Long? = null,
    val ownerUserId: Long = 0L,
    val kind: RecordKind,
    val featureId: String,
    val productId: Int,
    val originalFilePath: Path?,
    val processedFilePath: Path?,
    val status: RecordStatus,
    val errorMessage: String? = null,
    val createdAt: Instant = Instant.now(),
)

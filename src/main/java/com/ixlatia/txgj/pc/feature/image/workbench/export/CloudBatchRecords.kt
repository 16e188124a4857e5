package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

/** 云端批次记录：批次记录及其各项记录。 */
data class CloudBatchRecords(
    val batch: ProcessingRecord,
    val items: List<ProcessingRecord>,
)

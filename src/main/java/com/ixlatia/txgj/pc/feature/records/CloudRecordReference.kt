/*
 * Carries a record id, task id and result URL, each nullable.
 */
package com.ixlatia.txgj.pc.feature.records

internal data class CloudRecordReference(
    val recordId: Long?,
    val taskId: String?,
    val resultUrl: String?,
)

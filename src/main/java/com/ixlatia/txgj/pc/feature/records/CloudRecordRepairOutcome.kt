/*
 * Lists the three possible outcomes of repairing a cloud record.
 */
package com.ixlatia.txgj.pc.feature.records

internal enum class CloudRecordRepairOutcome {
    Completed,
    Retry,
    DownloadFailed,
}

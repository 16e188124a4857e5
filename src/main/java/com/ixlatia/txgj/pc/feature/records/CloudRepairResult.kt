/*
 * Models a repair as still active, succeeded with URL and summary, or failed.
 */
package com.ixlatia.txgj.pc.feature.records

internal sealed interface CloudRepairResult {
    data object Active : CloudRepairResult
    data class Success(
        val resultUrl: String,
        val summary: String,
    ) : CloudRepairResult
    data class Failed(val message: String) : CloudRepairResult
}

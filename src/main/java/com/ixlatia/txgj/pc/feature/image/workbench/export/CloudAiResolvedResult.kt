/*
 * Models a cloud AI outcome as a success with a result URL and summary, or as a failure that is
 * non-retryable by default.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

/** 云端 AI 解析后的结果。 */
sealed interface CloudAiResolvedResult {
    data class Success(val resultUrl: String, val summary: String) : CloudAiResolvedResult
    data class Failure(val message: String, val retryable: Boolean = false) : CloudAiResolvedResult
}

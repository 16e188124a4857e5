/*
 * Turns a cloud image submission into a final result URL or a failure. If the submit result
 * already carries a URL, it returns at once. Otherwise it polls the use record and the model task
 * status every 3 seconds for up to 15 minutes, and the first URL or failure reported by either one
 * ends the wait. After each round it passes the latest progress text to onProgress.
 * ensureSessionCurrent runs around every network call and delay. A timeout yields a retryable
 * failure that quotes the last gateway error, if there was one.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.CloudImageTaskGateway
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProgress
import com.ixlatia.txgj.pc.feature.support.cloudFailureMessage
import com.ixlatia.txgj.pc.feature.support.cloudRecordSummary
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

/**
 * The time limit is measured with [timeSource], the monotonic clock unless a caller passes its own.
 */
internal class CloudImageTaskPoller(
    private val cloudImageTaskGateway: CloudImageTaskGateway,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) {
    suspend fun resolve(
        submitResult: ModelTaskSubmitResult,
        fallbackName: String,
        authenticatedToken: String,
        ensureSessionCurrent: suspend () -> Unit,
        onProgress: (ImageWorkbenchProgress) -> Unit
    ): CloudAiResolvedResult {
        ensureSessionCurrent()
        // When the submission already has a URL, polling is skipped entirely; its summary is built
        // with a null argument, unlike the polled records.
        submitResult.normalizedResultUrl?.let { resultUrl ->
            return CloudAiResolvedResult.Success(
                resultUrl = resultUrl,
                summary = submitResult.cloudRecordSummary(null)
            )
        }

        val recordId = submitResult.resolvedRecordId
        // A blank or whitespace-only task id counts as absent, so "  " becomes null and that
        // source is never polled.
        val taskId = submitResult.taskId?.trim()?.takeIf { it.isNotEmpty() }
        // With neither id there is nothing to poll, so this fails immediately and without the
        // retryable flag.
        if (recordId == null && taskId == null) {
            return CloudAiResolvedResult.Failure("提交结果无效，请稍后重试")
        }

        val startedAt = timeSource.markNow()
        // Seeds the progress text so that the first onProgress call has a message even if both
        // polls error.
        var lastMessage = submitResult.progressText(fallbackName)
        // Holds the most recent gateway error; a later successful poll does not clear it, so the
        // timeout message may quote an older error.
        var lastError: String? = null

        // The limit is only tested at the top of a round, so a round that starts at 899,999 ms
        // still makes its calls and waits its delay, finishing past the limit.
        while (startedAt.elapsedNow().inWholeMilliseconds < TASK_POLL_TIMEOUT) {
            ensureSessionCurrent()
            // When both ids exist, the record is polled first in each round; a URL or failure
            // found there returns before the task status is fetched.
            recordId?.let { id ->
                val recordResult = cloudImageTaskGateway.getUseRecord(id, authenticatedToken)
                ensureSessionCurrent()
                when (recordResult) {
                    is AppResult.Error -> lastError = recordResult.message
                    is AppResult.Success -> {
                        val record = recordResult.data
                        record.normalizedResultUrl?.let { resultUrl ->
                            return CloudAiResolvedResult.Success(
                                resultUrl = resultUrl,
                                summary = record.cloudRecordSummary()
                            )
                        }
                        // This runs after the URL check, so a record with both a URL and a failure
                        // flag counts as success.
                        if (record.isFailed) {
                            return CloudAiResolvedResult.Failure(record.cloudFailureMessage())
                        }
                        lastMessage = record.progressText(fallbackName)
                    }
                }
            }

            taskId?.let { stableTaskId ->
                val submitResultPoll = cloudImageTaskGateway.getModelTaskStatus(stableTaskId, authenticatedToken)
                ensureSessionCurrent()
                when (submitResultPoll) {
                    is AppResult.Error -> lastError = submitResultPoll.message
                    is AppResult.Success -> {
                        val record = submitResultPoll.data
                        record.normalizedResultUrl?.let { resultUrl ->
                            return CloudAiResolvedResult.Success(
                                resultUrl = resultUrl,
                                summary = record.cloudRecordSummary()
                            )
                        }
                        if (record.isFailed) {
                            return CloudAiResolvedResult.Failure(record.cloudFailureMessage())
                        }
                        lastMessage = record.progressText(fallbackName)
                    }
                }
            }

            // The count is always 0 of 1 while waiting on the single task; the status text travels
            // in currentFileName.
            onProgress(
                ImageWorkbenchProgress(
                    completedCount = 0,
                    totalCount = 1,
                    currentFileName = lastMessage
                )
            )
            delay(TASK_POLL_INTERVAL)
            ensureSessionCurrent()
        }

        // A timeout is retryable, which lets callers tell it apart from a reported failure.
        return CloudAiResolvedResult.Failure(
            message = lastError?.let { "云端处理超时：$it" } ?: "云端处理超时，请稍后重试",
            retryable = true
        )
    }

    private companion object {
        // 轮询总时长上限（毫秒）
        const val TASK_POLL_TIMEOUT = 900_000L

        // 两次轮询之间的间隔（毫秒）
        const val TASK_POLL_INTERVAL = 3_000L
    }
}

/*
 * Turns cloud model-task results into record statuses, summary text and Chinese progress messages
 * for the image workbench. Submit results and status-poll results share one formatter keyed on the
 * normalised status string, while use-record results are keyed on a numeric status. It also makes
 * a placeholder source file named after the feature.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.network.ModelTaskStatusResult
import com.ixlatia.txgj.pc.core.network.ModelTaskSubmitResult
import com.ixlatia.txgj.pc.core.network.UseRecordResult
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.support.appendCloudSummaryField
import java.io.File

/**
 * A result URL means Running regardless of status, and "finished" also maps to Running. Null or
 * unknown statuses map to Waiting.
 */
internal fun ModelTaskSubmitResult.toRecordStatus(): RecordStatus {
    return when {
        normalizedResultUrl != null -> RecordStatus.Running
        normalizedStatus == "started" -> RecordStatus.Running
        normalizedStatus == "failed" -> RecordStatus.Failed
        normalizedStatus == "finished" -> RecordStatus.Running
        else -> RecordStatus.Waiting
    }
}

/**
 * A blank task ID and a blank or whitespace prompt are passed as null.
 */
internal fun ModelTaskSubmitResult.cloudRecordSummary(prompt: String?): String {
    return buildString {
        append("云端任务已提交")
        appendCloudSummaryField("云端记录ID:", resolvedRecordId)
        appendCloudSummaryField("队列:", normalizedQueue)
        appendCloudSummaryField("任务ID:", taskId?.takeIf { it.isNotBlank() })
        appendCloudSummaryField("结果:", normalizedResultUrl)
        appendCloudSummaryField("提示词:", prompt?.trim()?.takeIf { it.isNotEmpty() })
    }
}

internal fun ModelTaskSubmitResult.progressText(fallbackName: String): String {
    return cloudTaskProgressText(
        taskName = fallbackName,
        status = normalizedStatus,
        queue = normalizedQueue,
    )
}

/**
 * Status 1 means processing and 0 means queued. Otherwise the server message is used if present,
 * and failing that a generic waiting text.
 */
fun UseRecordResult.progressText(fallbackName: String): String {
    val queueText = queueText(normalizedQueue)
    return when {
        status == 1 -> "云端处理中：$fallbackName$queueText"
        status == 0 -> "云端排队中：$fallbackName$queueText"
        normalizedStatusMessage != null -> "${normalizedStatusMessage}：$fallbackName$queueText"
        else -> "等待云端结果：$fallbackName$queueText"
    }
}

internal fun ModelTaskStatusResult.progressText(fallbackName: String): String {
    return cloudTaskProgressText(
        taskName = fallbackName,
        status = normalizedStatus,
        queue = normalizedQueue,
    )
}

/**
 * "failed" omits the queue position. "started" and "finished" both read as processing, and any
 * other or null status reads as queued.
 */
private fun cloudTaskProgressText(
    taskName: String,
    status: String?,
    queue: Int?,
): String {
    val queueText = queueText(queue)
    return when (status) {
        "failed" -> "云端处理失败：$taskName"
        "started", "finished" -> "云端处理中：$taskName$queueText"
        else -> "云端排队中：$taskName$queueText"
    }
}

/**
 * Queue 3 gives "，队列 3", and null gives an empty string.
 */
private fun queueText(queue: Int?): String {
    return if (queue != null) "，队列 $queue" else ""
}

/**
 * A blank feature code gives "cloud.png", as a relative path that is never created on disk.
 */
fun ImageWorkbenchProcessRequest.cloudVirtualSourceFile(): File {
    val suffix = feature.code.ifBlank { "cloud" }
    return File("$suffix.png")
}

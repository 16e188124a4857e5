/*
 * Builds and edits the summary text shown for finished cloud tasks. The text is a fixed completion
 * phrase followed by "，label value" fields, each added only when its value is present. A local
 * sync issue is appended as the last suffix. withoutCloudSyncIssue strips that suffix first, so a
 * new issue replaces the old one instead of stacking, and the prompt lookup reads only the base
 * summary. The prompt is located by CloudPromptMarker, so it must stay the last field before any
 * sync issue.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.network.ModelTaskStatusResult
import com.ixlatia.txgj.pc.core.network.UseRecordResult
import com.ixlatia.txgj.pc.foundation.image.SupportedImageFileExtensions
import java.util.Locale

fun UseRecordResult.cloudRecordSummary(): String = buildString {
    append("云端处理完成")
    appendCloudSummaryField("云端记录ID:", id.takeIf { it > 0L })
    appendCloudSummaryField("结果:", normalizedResultUrl)
    appendCloudSummaryField(
        "提示词:",
        prompt?.trim()?.takeIf { it.isNotEmpty() },
    )
}

fun ModelTaskStatusResult.cloudRecordSummary(): String = buildString {
    append("云端处理完成")
    appendCloudSummaryField("任务ID:", taskId?.takeIf(String::isNotBlank))
    appendCloudSummaryField("结果:", normalizedResultUrl)
}

/**
 * The failure reason wins over the status message, and the fixed text is used only when both are
 * null.
 */
fun UseRecordResult.cloudFailureMessage(): String = failReasonText ?: normalizedStatusMessage ?: "云端处理失败"

/**
 * A null, empty or whitespace-only error all produce the fixed failure text.
 */
fun ModelTaskStatusResult.cloudFailureMessage(): String = error.orEmpty().ifBlank { "云端处理失败" }

/**
 * The output "，" + label + ' ' must stay identical to CloudPromptMarker for "提示词:", or cloudPrompt
 * stops finding prompts.
 */
fun StringBuilder.appendCloudSummaryField(label: String, value: Any?) {
    if (value == null) return
    append("，")
        .append(label)
        .append(' ')
        .append(value)
}

fun String.withCloudSyncIssue(issue: String): String {
    val baseSummary = withoutCloudSyncIssue()
    val safeIssue = issue.trim().ifEmpty { "结果同步失败" }
    return "$baseSummary，本地同步提示: $safeIssue"
}

/**
 * Returns the whole string unchanged when no sync issue is present.
 */
fun String.withoutCloudSyncIssue(): String = substringBefore("，本地同步提示: ")

fun String.withCloudPrompt(prompt: String?): String {
    val normalizedPrompt = prompt?.trim()?.takeIf { it.isNotEmpty() } ?: return this
    // A summary that already carries a prompt keeps it, so a second prompt is never appended.
    return if (cloudPrompt() != null) {
        this
    } else {
        buildString {
            append(this@withCloudPrompt)
            appendCloudSummaryField("提示词:", normalizedPrompt)
        }
    }
}

fun String?.cloudPrompt(): String? {
    val summary = this?.withoutCloudSyncIssue() ?: return null
    val index = summary.indexOf(CloudPromptMarker)
    return if (index < 0) {
        null
    } else {
        // Takes everything after the marker, so "云端处理完成，提示词: cat，本地同步提示: x" yields "cat".
        summary.substring(index + CloudPromptMarker.length).trim().takeIf { it.isNotEmpty() }
    }
}

fun String.imageExtensionFromUrl(): String {
    val extension = substringBefore('?')
        .substringBefore('#')
        .substringAfterLast('.', "")
        .lowercase(Locale.ROOT)
    return extension.takeIf { it in CloudResultImageExtensions } ?: "png"
}

private val CloudPromptMarker = "，提示词: "
private val CloudResultImageExtensions = SupportedImageFileExtensions - "gif"

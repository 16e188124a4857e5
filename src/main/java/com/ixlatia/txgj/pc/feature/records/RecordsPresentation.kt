/*
 * Derives display and search text for processing records: titles, file names, paths, prompts,
 * issue messages, status and kind labels, and the lists of files to preview. Batch records draw
 * their previews from the batch items passed in by the caller, while any other record uses its own
 * processed file. The prompt getter tries a cloud-prompt lookup before scanning the error message,
 * and search matches a trimmed query against most of these derived strings.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordKind
import com.ixlatia.txgj.pc.core.record.RecordStatus
import com.ixlatia.txgj.pc.feature.support.cloudPrompt
import com.ixlatia.txgj.pc.feature.support.withoutCloudSyncIssue
import com.ixlatia.txgj.pc.foundation.image.isSupportedImageFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedPdfFile
import com.ixlatia.txgj.pc.foundation.time.AppDateTimeFormats
import com.ixlatia.txgj.pc.ui.feature.presentation

import java.io.File
import java.nio.file.Path
import java.time.LocalDate

fun ProcessingRecord.previewImageFiles(batchItems: List<ProcessingRecord>): List<File> {
    return previewFiles(batchItems) { it.isSupportedImageFile() }
}

fun ProcessingRecord.previewPdfFiles(batchItems: List<ProcessingRecord>): List<File> {
    return previewFiles(batchItems) { it.isSupportedPdfFile() }
}

/**
 * Keeps only processed paths that pass the filter and exist as regular files, then drops
 * duplicates by absolute path, so two batch items sharing one output show once. A batch with no
 * items yields an empty list.
 */
private fun ProcessingRecord.previewFiles(
    batchItems: List<ProcessingRecord>,
    accepts: (Path) -> Boolean,
): List<File> {
    val sourceRecords = if (kind == RecordKind.Batch) batchItems else listOf(this)
    return sourceRecords
        .mapNotNull { record -> record.processedFilePath?.takeIf(accepts)?.toFile()?.takeIf { it.isFile } }
        .distinctBy { it.absolutePath }
}

/**
 * Case-insensitive substring search over every listed field, so a blank or whitespace-only query
 * matches all records. Null paths and messages become empty strings, which match only an empty
 * keyword, and that case has already returned.
 */
fun ProcessingRecord.matchesSearchQuery(query: String): Boolean {
    val keyword = query.trim()
    if (keyword.isEmpty()) return true
    return listOf(
        featureTitle,
        featureId,
        displayFileName,
        originalFilePath?.toString().orEmpty(),
        processedFilePath?.toString().orEmpty(),
        errorMessage.orEmpty(),
        status.label,
        status.name,
        kind.label,
        displayRecordKindLabel,
        kind.name,
        id.toString(),
    ).any { field -> field.contains(keyword, ignoreCase = true) }
}

val ProcessingRecord.featureTitle: String
    get() {
        // A product-id match takes priority, then the code lookup, then the raw featureId.
        AppFeature.findByProductId(productId)?.let { feature ->
            return feature.presentation.displayName
        }
        return AppFeature.findByCode(featureId)?.presentation?.displayName ?: featureId
    }

/**
 * Falls back from the processed file name to the original file name, and finally to displayPath.
 */
private val ProcessingRecord.displayFileName: String
    get() {
        processedFilePath
            ?.takeIf { !it.isWorkbenchResultPath() }
            ?.fileName
            ?.toString()
            ?.let { return it }
        return originalFilePath?.fileName?.toString() ?: displayPath
    }

fun ProcessingRecord.isGifMakerFeature(): Boolean {
    return featureId == AppFeature.GIF_MAKER.code
}

/**
 * GIF-maker records get the item label even when stored as batches.
 */
val ProcessingRecord.displayRecordKindLabel: String
    get() = if (isGifMakerFeature()) RecordKind.Item.label else kind.label

/**
 * Returns a path only when the items' image outputs collapse to exactly one distinct path. Zero or
 * several distinct paths give null, as does any record that is not a GIF-maker batch.
 */
fun ProcessingRecord.singleGifOutputFromBatchItems(batchItems: List<ProcessingRecord>): Path? {
    if (!isGifMakerFeature() || kind != RecordKind.Batch) return null
    return batchItems.mapNotNull { item ->
        item.processedFilePath?.takeIf { it.isSupportedImageFile() }
    }.distinct().singleOrNull()
}

/**
 * The cloud prompt wins; otherwise the summary from withoutCloudSyncIssue is scanned for the
 * marker, trying the ASCII colon before the full-width one.
 */
val ProcessingRecord.userPrompt: String?
    get() {
        val summary = errorMessage?.withoutCloudSyncIssue()
        return errorMessage.cloudPrompt()
            ?: extractSummaryValue(summary, "提示词:")
            ?: extractSummaryValue(summary, "提示词：")
    }

/**
 * Only issue statuses expose their message, and a blank message counts as none.
 */
val ProcessingRecord.issueMessage: String?
    get() = errorMessage
        ?.takeIf { status.isIssue }
        ?.trim()
        ?.takeIf { it.isNotEmpty() }

val ProcessingRecord.displayPath: String
    get() {
        processedFilePath
            ?.takeIf { !it.isWorkbenchResultPath() }
            ?.let { return it.toString() }
        return originalFilePath?.toString() ?: "-"
    }

/**
 * Takes the text after the last occurrence of the marker: with the ASCII marker, "a 提示词:x 提示词: cat
 * " gives "cat". An empty remainder gives null.
 */
private fun extractSummaryValue(summary: String?, marker: String): String? {
    if (summary == null) return null
    val index = summary.lastIndexOf(marker)
    if (index < 0) return null
    return summary.substring(index + marker.length).trim().takeIf { it.isNotEmpty() }
}

val RecordKind.label: String
    get() = when (this) {
        RecordKind.Item -> "单项"
        RecordKind.Batch -> "批次"
    }

val RecordStatus.label: String
    get() = when (this) {
        RecordStatus.Waiting -> "等待中"
        RecordStatus.Running -> "处理中"
        RecordStatus.Success -> "已完成"
        RecordStatus.PartialFailed -> "部分失败"
        RecordStatus.Failed -> "失败"
        RecordStatus.Canceled -> "已取消"
    }

/**
 * Compares against the system clock's current date on each call. Dates other than today and
 * yesterday use the shared date format.
 */
fun dateGroupLabel(date: LocalDate): String {
    val today = LocalDate.now()
    return when (date) {
        today -> "今天"
        today.minusDays(1) -> "昨天"
        else -> date.format(AppDateTimeFormats.date)
    }
}

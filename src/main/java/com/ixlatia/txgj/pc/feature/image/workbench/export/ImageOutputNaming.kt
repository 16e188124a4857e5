/*
 * Builds file names for processed images and reads page numbers back out of them. Prefix and
 * suffix get sequence expansion and character sanitising. The operation tag, the page token and
 * the source stem are capped by UTF-8 byte budgets, and Windows reserved device names get an
 * underscore prepended.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.takeUtf8Prefix
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.expandImageWorkbenchNameSequence
import java.io.File

fun AppFeature.outputNameTag(): String = code

/**
 * Reads the page from a trailing "_p<digits>", which may be followed by "_N" counters. For
 * example, "doc_p007_2" gives 7, while "doc_p000" gives null.
 */
fun File.workbenchPdfPageNumber(): Int? {
    val page = PdfPageSuffix.find(nameWithoutExtension)
        ?.groupValues
        ?.get(1)
        ?.toIntOrNull()
    return page?.takeIf { it > 0 }
}

fun File.workbenchOutputFileName(
    extension: String,
    operationTag: String,
    prefix: String,
    suffix: String,
    sourceIndex: Int,
    pageNumber: Int? = null,
): String {
    val safePrefix = prefix
        .expandImageWorkbenchNameSequence(sourceIndex)
        .sanitizeOutputNamePart()
    val safeSuffix = suffix
        .expandImageWorkbenchNameSequence(sourceIndex)
        .sanitizeOutputNamePart()
    val safeOperationTag = operationTag
        .sanitizeOutputNamePart()
        .takeUtf8Prefix(OperationTagMaxUtf8Bytes)
        .ifBlank { "processed" }
    // Page 7 becomes "_p007" and page 1234 becomes "_p1234". Null, zero or negative pages add
    // nothing.
    val pageToken = pageNumber
        ?.takeIf { it > 0 }
        ?.let { "_p${it.toString().padStart(3, '0')}" }
        .orEmpty()
    val autoProcessSuffix = "_txgj_$safeOperationTag$pageToken"
    // Any non-blank prefix or suffix replaces the automatic "_txgj_" naming entirely.
    val hasCustomName = safePrefix.isNotEmpty() || safeSuffix.isNotEmpty()
    val sourceStem = nameWithoutExtension
        .ifBlank { "image" }
        .replaceInvalidOutputNameChars()
    // Detects a suffix this function already appended, so reprocessing does not stack it again.
    val sourceAutoSuffix = if (hasCustomName) {
        null
    } else {
        // The match covers the auto suffix plus trailing "_N" counters. With tag crop,
        // "photo_txgj_crop_2" yields the base "photo" and the kept counter "_2", so the name stays
        // "photo_txgj_crop_2".
        Regex(Regex.escape(autoProcessSuffix) + "((?:_[1-9][0-9]{0,9})*)$")
            .find(sourceStem)
    }
    val sourceBaseName = sourceAutoSuffix?.let { sourceStem.substring(0, it.range.first) } ?: sourceStem
    val finalSuffix = if (hasCustomName) {
        // The custom suffix is capped at 60 bytes minus the length of the page token, and the
        // token is always kept at the end.
        safeSuffix.takeUtf8Prefix(CustomSuffixMaxUtf8Bytes - pageToken.length) + pageToken
    } else {
        (sourceAutoSuffix?.groupValues?.get(1) ?: "")
            .let { autoProcessSuffix + it }
    }
    // The stem gets whatever remains of 120 bytes after the suffix. Clamping at zero stops a
    // negative limit.
    val maxStemBytes = MaxOutputNameUtf8Bytes - finalSuffix.toByteArray(Charsets.UTF_8).size
    // Trailing spaces and dots are trimmed because Windows does not allow them at the end of a
    // name.
    val stem = "$safePrefix$sourceBaseName"
        .takeUtf8Prefix(maxStemBytes.coerceAtLeast(0))
        .let { "$it$finalSuffix" }
        .trimEnd(' ', '.')
        .ifBlank { "image" }
        // Windows device names are reserved even with an extension appended.
        .let { if (it.substringBefore('.').trimEnd(' ', '.').uppercase() in WindowsReservedOutputNames) "_$it" else it }
    // ".JPG " normalises to "jpg". Anything that is not 1 to 10 lowercase letters or digits falls
    // back to "png".
    val safeExtension = extension
        .trim()
        .removePrefix(".")
        .lowercase()
        .takeIf { it.matches(ValidOutputExtension) }
        ?: "png"

    return "$stem.$safeExtension"
}

private fun String.sanitizeOutputNamePart(): String {
    return trim().replaceInvalidOutputNameChars()
}

private fun String.replaceInvalidOutputNameChars(): String {
    return replace(InvalidOutputNameChars, "_")
}

/**
 * Matches the characters forbidden in Windows file names, plus control characters, and replaces
 * each with "_".
 */
private val InvalidOutputNameChars = Regex("""[<>:"/\\|?*\x00-\x1F]""")
/**
 * Matched against the uppercased text before the first dot, and superscript-digit variants are
 * included.
 */
private val WindowsReservedOutputNames = setOf(
    "CON",
    "PRN",
    "AUX",
    "NUL",
    "COM1",
    "COM2",
    "COM3",
    "COM4",
    "COM5",
    "COM6",
    "COM7",
    "COM8",
    "COM9",
    "COM\u00B9",
    "COM\u00B2",
    "COM\u00B3",
    "LPT1",
    "LPT2",
    "LPT3",
    "LPT4",
    "LPT5",
    "LPT6",
    "LPT7",
    "LPT8",
    "LPT9",
    "LPT\u00B9",
    "LPT\u00B2",
    "LPT\u00B3",
)
private val ValidOutputExtension = Regex("^[a-z0-9]{1,10}$")
private val PdfPageSuffix = Regex("_p([0-9]+)(?:_[1-9][0-9]{0,9})*$")

private const val OperationTagMaxUtf8Bytes = 32
private const val CustomSuffixMaxUtf8Bytes = 60
private const val MaxOutputNameUtf8Bytes = 120

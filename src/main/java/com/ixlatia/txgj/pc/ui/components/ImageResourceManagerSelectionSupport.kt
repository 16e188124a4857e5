/*
 * Turns a typed file name and chosen type into a file inside the receiver directory: both are
 * cleaned, a recognized extension on the name is dropped, the base is trimmed to fit a
 * 255-character name, and "txgj-output" fills in when nothing usable remains.
 */
package com.ixlatia.txgj.pc.ui.components

import java.io.File

internal val DefaultTextSaveFileTypes: List<String> = listOf(
    "txt",
    "md",
    "json",
    "csv",
    "yml",
    "xml",
    "ini",
)

internal fun File.resolveSaveTextFile(
    fileName: String,
    fileType: String,
    fileTypes: List<String>,
): File {
    val safeName = fileName.safeFileName()
    // Only letters and digits survive, so a type such as "." becomes empty and falls back to txt.
    val safeSelectedType = fileType.safeFileExtension().ifBlank { "txt" }
    val allowedTypes = buildSet {
        add(safeSelectedType)
        fileTypes.forEach { allowedType ->
            allowedType.safeFileExtension().takeIf(String::isNotEmpty)?.let(::add)
        }
    }
    val fallbackFile = File(safeName)
    val baseName = fallbackFile.nameWithoutExtension.ifBlank { "txgj-output" }
    val extensionSuffix = ".$safeSelectedType"
    // A known extension on the typed name is dropped; any other suffix stays part of the base name.
    val requestedBaseName = if (fallbackFile.extension.lowercase() in allowedTypes) {
        baseName
    } else {
        safeName
    }
    // With ".txt" (4 characters) the base is capped at 251; trimming dots and spaces afterwards
    // can leave it blank, hence the fallback.
    val maxBaseNameLength = (255 - extensionSuffix.length).coerceAtLeast(1)
    val safeBaseName = requestedBaseName
        .take(maxBaseNameLength)
        .trimEnd('.', ' ')
        .ifBlank { "txgj-output".take(maxBaseNameLength) }

    return File(this, "$safeBaseName$extensionSuffix")
}

private fun String.safeFileName(): String {
    val sanitized = trim()
        .substringAfterLast('/')
        .substringAfterLast('\\')
        .map { character ->
            if (character.isInvalidResourceEntryNameCharacter()) '_' else character
        }
        .joinToString("")
        .trim()
        .trimEnd('.', ' ')

    // A result that is empty or fails the reserved-name check becomes txgj-output.
    return sanitized
        .takeIf { it.isNotEmpty() && !it.isReservedWindowsResourceName() }
        ?: "txgj-output"
}

private fun String.safeFileExtension(): String {
    return trim()
        .lowercase()
        .filter { character -> character.isLetterOrDigit() }
        .take(253)
}

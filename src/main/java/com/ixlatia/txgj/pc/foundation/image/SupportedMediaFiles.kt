package com.ixlatia.txgj.pc.foundation.image

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale

/**
 * Image file extensions that are supported directly.
 */
val SupportedImageFileExtensions: Set<String> = setOf(
    "jpg",
    "jpeg",
    "png",
    "bmp",
    "gif",
    "webp",
)

/**
 * File extensions treated as JPEG.
 */
val JpegFileExtensions: Set<String> = setOf("jpg", "jpeg")

/**
 * Video file extensions that are supported.
 */
val SupportedVideoFileExtensions: Set<String> = setOf(
    "mp4",
    "mov",
    "m4v",
    "avi",
    "mkv",
    "webm",
)

/**
 * PDF file extensions that are supported.
 */
val SupportedPdfFileExtensions: Set<String> = setOf("pdf")

/**
 * Media file extensions, ordered as images followed by videos.
 */
private val SupportedMediaFileExtensions: Set<String> =
    SupportedImageFileExtensions + SupportedVideoFileExtensions

/**
 * Returns whether this is a regular file with a supported image extension.
 */
fun File.isSupportedImageFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedImageFileExtensions)

/**
 * Returns whether this is a regular file with a supported video extension.
 */
fun File.isSupportedVideoFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedVideoFileExtensions)

/**
 * Returns whether this is a regular file with a supported image or video extension.
 */
fun File.isSupportedMediaFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedMediaFileExtensions)

/**
 * Returns whether this is a regular file with a PDF extension.
 */
fun File.isSupportedPdfFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedPdfFileExtensions)

/**
 * Returns whether the file's extension equals [value], ignoring case.
 */
fun File.hasExtension(value: String): Boolean =
    extension.equals(value, ignoreCase = true)

/**
 * Returns whether a path points to a regular file with a supported image extension.
 */
fun Path.isSupportedImageFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedImageFileExtensions)

/**
 * Returns whether a path points to a regular file with a PDF extension.
 */
fun Path.isSupportedPdfFile(): Boolean =
    isRegularFileWithExtensionIn(SupportedPdfFileExtensions)

/**
 * Checks if the file exists as a regular file and uses one of [extensions].
 */
private fun File.isRegularFileWithExtensionIn(extensions: Set<String>): Boolean =
    toPath().isRegularFileWithExtensionIn(extensions)

/**
 * Checks if the path points to a regular file and uses one of [extensions].
 */
private fun Path.isRegularFileWithExtensionIn(extensions: Set<String>): Boolean {
    // Missing paths and directories return false even when named like "photos.jpg".
    // Files.isRegularFile follows symbolic links by default.
    if (!Files.isRegularFile(this)) {
        return false
    }

    // Only text after the last dot counts, so "clip.tar.mp4" gives "mp4", and a name without a dot
    // gives an empty extension that matches no entry. Locale.ROOT keeps "JPG" lowering to "jpg"
    // whatever the default locale is.
    val extension = fileName
        ?.toString()
        ?.substringAfterLast('.', missingDelimiterValue = "")
        ?.lowercase(Locale.ROOT)
        .orEmpty()

    // The extension was lowercased, so every set entry must be lowercase to match.
    return extension in extensions
}

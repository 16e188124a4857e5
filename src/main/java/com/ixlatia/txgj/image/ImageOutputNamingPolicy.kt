/*
 * Builds output file paths for image features from a source file name and an output directory.
 * Names are cleaned of characters and device stems that Windows rejects, capped in UTF-8 bytes or
 * code points, and then passed to uniqueImageFilePath. That function appends _1, _2 and so on
 * until it finds a name with no existing entry. ImageOutputNamingPolicy adds a feature id, a
 * clock-based timestamp and a random token, while the per-feature helpers add fixed suffixes such
 * as _filter or _watermark. normalizeImageFileNameSubject prepares user-entered rename text along
 * a separate, stricter path.
 */
package com.ixlatia.txgj.image

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.time.Clock
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID

/**
 * The clock supplies both the instant and the zone of the timestamp, so a fixed clock makes names
 * repeatable apart from the random token.
 */
class ImageOutputNamingPolicy(
  private val clock: Clock = Clock.systemDefaultZone(),
) {
  fun resolveOutputFile(
    outputDirectory: Path,
    sourceFile: Path,
    featureId: String,
    extensionOverride: String?,
  ): Path {
    val originalFileName = sourceFile.fileName.toString()
    val dotIndex = originalFileName.lastIndexOf('.')
    // Requiring dotIndex > 0 treats a leading-dot name such as ".png" as a base name with no
    // extension, and a name with no extension falls back to ".jpg".
    val baseName = if (dotIndex > 0) originalFileName.substring(0, dotIndex) else originalFileName
    val sourceExtension = if (dotIndex > 0) originalFileName.substring(dotIndex) else ".jpg"
    val extension = normalizeExtension(extensionOverride ?: sourceExtension)
    val timestamp = TimestampFormatter.withZone(clock.zone).format(clock.instant())
    val safeFeatureId = sanitizeImageFileName(featureId)
    // For example, "photo.PNG" with feature "crop" and no override gives
    // "photo_txgj-crop-<yyyyMMdd-HHmmss>-<8 hex>.png".
    val fileName = "${sanitizeImageFileName(baseName)}_txgj-$safeFeatureId-$timestamp-${uniqueToken()}$extension"
    val initialPath = outputDirectory.resolve(fileName)
    return uniqueImageFilePath(initialPath)
  }

  private fun normalizeExtension(value: String): String {
    val extension = value.trim().removePrefix(".").lowercase()
    // The value is lowercased first, so "PNG" passes, while "tar.gz" or an empty value fails the
    // pattern and becomes "jpg".
    val safeExtension = extension.takeIf { it.matches(ValidExtension) } ?: "jpg"
    return ".$safeExtension"
  }

  private fun uniqueToken(): String {
    // Takes the first UUID group, 8 hex characters, so names made in the same second usually
    // differ; uniqueImageFilePath still settles any clash.
    return UUID.randomUUID().toString().substringBefore('-')
  }

  private companion object {
    private val ValidExtension = Regex("^[a-z0-9]{1,10}$")
    private val TimestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
  }
}

internal fun sanitizeImageFileName(value: String): String {
    // Reserved and control characters become "_", trailing spaces and dots are dropped, and a
    // blank result becomes "image".
    val sanitized = value
        .replace(InvalidImageFileNameChars, "_")
        .trimEnd(' ', '.')
        .ifBlank { "image" }
    // The device check uses the part before the first dot, so "con.txt" becomes "_con.txt"; the
    // 80-byte cap applies after the prefix is added.
    val stem = sanitized.substringBefore('.').trimEnd(' ', '.').uppercase()
    return (if (stem in WindowsReservedFileStems) "_$sanitized" else sanitized).truncateFileNameUtf8(80)
}

internal fun normalizeImageFileNameSubject(value: String): String {
    // Keeps the last non-empty segment after slashes or backslashes, so "a/b/" gives "b"; the
    // whole value is kept only when every segment is empty.
    val pathSubject = value.split(RenamePathSeparators)
        .lastOrNull { it.isNotEmpty() }
        ?: value
    // Unlike sanitizeImageFileName, this path also replaces '%', keeps a blank result blank and
    // caps the text at 80 code points instead of bytes.
    val subject = pathSubject
        .replace(RenameLineBreaks, " ")
        .trim()
        .stripUserProvidedImageExtension()
        .trim { it.isWhitespace() || it == '.' }
        .replace(InvalidRenameSubjectChars, "_")
        .trim { it.isWhitespace() || it == '.' }
        .takeCodePointPrefix(80)
    val stem = subject.substringBefore('.').trimEnd(' ', '.').uppercase()
    return if (stem in WindowsReservedFileStems) "_$subject" else subject
}

private fun String.stripUserProvidedImageExtension(): String {
    val extensionStart = lastIndexOf('.')
    // A leading dot such as ".png" or a trailing dot leaves the text unchanged.
    if (extensionStart <= 0 || extensionStart == lastIndex) return this
    val extension = substring(extensionStart + 1).lowercase()
    // Only known image extensions are stripped, case-insensitively: "Cat.JPEG" gives "Cat", while
    // "notes.txt" is kept whole.
    return if (extension in RenameImageExtensions) substring(0, extensionStart) else this
}

internal fun uniqueImageFilePath(path: Path): Path {
    // NOFOLLOW_LINKS makes a symlink, even a dangling one, count as an existing name.
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return path
    val fileName = path.fileName.toString()
    val extensionStart = fileName.lastIndexOf('.')
    val stem = if (extensionStart > 0) fileName.substring(0, extensionStart) else fileName
    val extension = if (extensionStart > 0) fileName.substring(extensionStart) else ""
    // For "a.png" the loop tries "a_1.png", then "a_2.png", and so on without limit; a name with
    // no extension gets "a_1".
    var index = 1
    while (true) {
        val candidate = path.resolveSibling("${stem}_$index$extension")
        if (!Files.exists(candidate, LinkOption.NOFOLLOW_LINKS)) return candidate
        index += 1
    }
}

internal fun compressedImageOutputFile(outputDirectory: Path, sourceFile: Path, extension: String): Path {
    val sourceName = sourceFile.fileName.toString().substringBeforeLast('.')
    val safeName = sanitizeImageFileName(sourceName)
    // The extension is neither lowercased nor validated here; only a leading dot is removed and a
    // blank value becomes "jpg".
    val safeExtension = extension.removePrefix(".").ifBlank { "jpg" }
    return uniqueImageFilePath(outputDirectory.resolve("${safeName}_compressed.$safeExtension"))
}

internal fun circleImageOutputFile(
    outputDirectory: Path,
    sourceFile: Path,
    extension: String
): Path {
    val circleFileName = circleImageOutputFileName(sourceFile, extension)
    return uniqueImageFilePath(outputDirectory.resolve(circleFileName))
}

internal fun imageFilterOutputFile(
    outputDirectory: Path,
    sourceFile: Path,
    extension: String
): Path {
    val filterFileName = imageFilterOutputFileName(sourceFile, extension)
    return uniqueImageFilePath(outputDirectory.resolve(filterFileName))
}

internal fun textExtractOutputFile(
    outputDirectory: Path,
    sourceFile: Path
): Path {
    val textExtractFileName = textExtractOutputFileName(sourceFile)
    return uniqueImageFilePath(outputDirectory.resolve(textExtractFileName))
}

internal fun imageWatermarkOutputFile(
    outputDirectory: Path,
    sourceFile: Path,
    extension: String
): Path {
    val watermarkFileName = imageWatermarkOutputFileName(sourceFile, extension)
    return uniqueImageFilePath(outputDirectory.resolve(watermarkFileName))
}

internal fun imageWatermarkOutputFileName(sourceFile: Path, extension: String): String {
    val sourceName = sourceFile.fileName.toString().substringBeforeLast('.')
    val safeName = sanitizeImageFileName(sourceName)
    val safeExtension = extension.removePrefix(".").ifBlank { "jpg" }
    return "${safeName}_watermark.$safeExtension"
}

internal fun gifMakerOutputFile(outputDirectory: Path): Path {
    // Uses the system default zone through LocalDateTime.now, not a Clock, so names from the same
    // second differ only by the _N suffix.
    val fileName = "txgj_gif_${LocalDateTime.now().format(GifOutputTimestampFormatter)}.gif"
    return uniqueImageFilePath(outputDirectory.resolve(fileName))
}

internal fun imageToPdfOutputFile(outputDirectory: Path): Path {
    val fileName = "图片转PDF_" +
        LocalDateTime.now().format(ImageToPdfOutputTimestampFormatter) +
        ".pdf"
    return uniqueImageFilePath(outputDirectory.resolve(fileName))
}

internal fun textExtractOutputFileName(
    sourceFile: Path
): String {
    val sourceName = sourceFile.fileName.toString().substringBeforeLast('.')
    val sourceBaseName = sanitizeImageFileName(sourceName)
    // Always ends in ".jpg", whatever the source extension.
    return "${sourceBaseName}_text_extract.jpg"
}

internal fun imageFilterOutputFileName(sourceFile: Path, extension: String): String {
    val sourceName = sourceFile.fileName.toString().substringBeforeLast('.')
    val sourceBaseName = sanitizeImageFileName(sourceName)
    val safeExtension = extension.removePrefix(".").ifBlank { "jpg" }
    return "${sourceBaseName}_filter.$safeExtension"
}

internal fun circleImageOutputFileName(sourceFile: Path, extension: String): String {
    val sourceName = sourceFile.fileName.toString().substringBeforeLast('.')
    val sourceBaseName = sanitizeImageFileName(sourceName)
    // Defaults to "png" instead of "jpg" when no extension is given.
    val safeExtension = extension.removePrefix(".").ifBlank { "png" }
    return "${sourceBaseName}_circle.$safeExtension"
}

// Shortens the name to maxBytes of UTF-8, keeping a short alphanumeric extension intact.
private fun String.truncateFileNameUtf8(maxBytes: Int): String {
    if (toByteArray(Charsets.UTF_8).size <= maxBytes) return this
    val extensionStart = lastIndexOf('.')
    // The extension is kept only if it is a dot followed by 1 to 10 ASCII letters or digits,
    // otherwise the whole string is cut.
    val extension = if (extensionStart > 0 && substring(extensionStart).matches(ValidFileExtension)) {
        substring(extensionStart)
    } else {
        ""
    }
    val extensionBytes = extension.toByteArray(Charsets.UTF_8).size
    // For a 90-byte name ending in ".png", the stem is cut to 76 bytes and ".png" is added back,
    // giving 80 bytes.
    return take(length - extension.length).takeUtf8Prefix(maxBytes - extensionBytes) + extension
}

internal fun String.takeUtf8Prefix(maxBytes: Int): String {
    val result = StringBuilder()
    var usedBytes = 0
    var index = 0
    while (index < length) {
        val codePoint = codePointAt(index)
        val value = String(Character.toChars(codePoint))
        val byteCount = value.toByteArray(Charsets.UTF_8).size
        // Stops at the first code point that would overflow, so no character is split: "ab中" with
        // 4 bytes gives "ab", because 中 needs 3 bytes.
        if (usedBytes + byteCount > maxBytes) break
        result.append(value)
        usedBytes += byteCount
        index += Character.charCount(codePoint)
    }
    return result.toString()
}

private fun String.takeCodePointPrefix(maxCodePoints: Int): String {
    if (codePointCount(0, length) <= maxCodePoints) return this
    // offsetByCodePoints keeps surrogate pairs whole when cutting at the limit.
    return substring(0, offsetByCodePoints(0, maxCodePoints))
}

private val RenameImageExtensions = setOf(
    "jpg", "jpeg", "png", "webp", "gif", "bmp", "tif", "tiff", "svg", "heic", "heif", "avif"
)
private val ValidFileExtension = Regex("""\.[A-Za-z0-9]{1,10}""")
private val WindowsReservedFileStems = setOf(
    "CON", "PRN", "AUX", "NUL",
    "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
    "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"
)
private val InvalidImageFileNameChars = Regex("""[<>:"/\\|?*\u0000-\u001F]""")
private val InvalidRenameSubjectChars = Regex("""[<>:"/\\|?*%\u0000-\u001F]""")
private val RenamePathSeparators = Regex("""[\\/]+""")
private val RenameLineBreaks = Regex("""[\r\n]+""")
private val GifOutputTimestampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
private val ImageToPdfOutputTimestampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

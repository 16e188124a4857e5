/*
 * Helpers for passing paths to native code: they flag paths holding any character above 0x7f,
 * derive a short ASCII-only extension and delete a file or a whole directory tree.
 */
package com.ixlatia.txgj.image.nativebridge

import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator

internal fun NativeImageOperation.needsAsciiPathWorkaround(): Boolean {
    return sourceFile.needsAsciiPathWorkaround() || outputFile.needsAsciiPathWorkaround()
}

internal fun Path.needsAsciiPathWorkaround(): Boolean {
    return toAbsolutePath().toString().any { char -> char.code > AsciiMaxCode }
}

/**
 * Example: "photo.JPÉG" gives "JPG"; a name with no dot, or with only non-ASCII characters after
 * it, gives the fallback; at most ten characters are kept.
 */
internal fun Path.safeExtension(fallback: String): String {
    return (fileName?.toString() ?: "")
        .substringAfterLast(".", "")
        .filter { char -> char.code <= AsciiMaxCode && char.isLetterOrDigit() }
        .take(MaxNativeTempExtensionChars)
        .ifEmpty { fallback }
}

internal fun Path.deleteRecursivelyIfExists() {
    if (!Files.exists(this)) {
        return
    }
    Files.walk(this).use { paths ->
        // Deepest entries first so directories are empty when deleted
        paths
            .sorted(Comparator.reverseOrder())
            .forEach { path -> Files.deleteIfExists(path) }
    }
}

private const val AsciiMaxCode = 0x7f
private const val MaxNativeTempExtensionChars = 10

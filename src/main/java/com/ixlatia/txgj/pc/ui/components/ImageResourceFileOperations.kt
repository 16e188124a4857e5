/*
 * Helpers for resource files on the desktop: choosing a starting image folder, building path keys
 * for comparison, shortening displayed names while keeping the extension, checking names against
 * Windows naming rules, and copying text to the system clipboard.
 */
package com.ixlatia.txgj.pc.ui.components

import com.ixlatia.txgj.pc.foundation.platform.DesktopAppPaths
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File

/**
 * Falls back through Pictures, Desktop and Downloads under the home directory, then the home
 * directory itself.
 */
fun defaultImageDirectory(): File {
    val home = userHomeDirectory()
    val pictures = File(home, "Pictures")
    if (pictures.isDirectory) return pictures
    val desktop = File(home, "Desktop")
    if (desktop.isDirectory) return desktop
    val downloads = File(home, "Downloads")
    if (downloads.isDirectory) return downloads
    return home
}

private fun userHomeDirectory(): File {
    return DesktopAppPaths.userHomeDirectoryOrWorkingDirectory().toFile()
}

// Windows paths are case-insensitive, so the key is lowercased there.
fun File.canonicalPathKey(): String {
    // Resolving the canonical path can fail, so the absolute path is used instead.
    val path = runCatching { canonicalPath }.getOrDefault(absolutePath)
    return if (DesktopPlatform.current == DesktopPlatform.Windows) {
        path.lowercase()
    } else {
        path
    }
}

fun File.displayNameWithVisibleExtension(
    isDirectory: Boolean,
    maxStemLength: Int,
): String {
    val fullName = name.takeIf(String::isNotBlank) ?: absolutePath
    if (isDirectory) return fullName
    val extension = extension.takeIf(String::isNotBlank) ?: return fullName
    val visibleExtension = ".$extension"
    // For a dot-file such as ".bashrc" the stem is blank, so removing the suffix leaves an empty
    // base and the result is ".bashrc".
    val baseName = nameWithoutExtension.ifBlank { fullName.removeSuffix(visibleExtension) }
    // With maxStemLength 5, "photograph.png" becomes "photo....png".
    val visibleBaseName = baseName.take(maxStemLength).let { compact ->
        if (compact.length == baseName.length) compact else "$compact..."
    }
    return visibleBaseName + visibleExtension
}

fun Char.isInvalidResourceEntryNameCharacter(): Boolean {
    return code < 0x20 || this in "<>:\"/\\|?*"
}

fun String.isReservedWindowsResourceName(): Boolean {
    // The part before the first dot, with trailing spaces and dots trimmed, is checked, so
    // "con.txt" and "NUL .log" both match.
    val stem = substringBefore('.').trimEnd(' ', '.')
    return stem.matches(ReservedWindowsResourceNames)
}

private val ReservedWindowsResourceNames =
    Regex("^(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])$", RegexOption.IGNORE_CASE)

fun copyTextToSystemClipboard(text: String): Result<Unit> {
    // Clipboard failures come back as a failed Result instead of being thrown.
    return runCatching {
        Toolkit.getDefaultToolkit().systemClipboard
            .setContents(StringSelection(text), null)
    }
}

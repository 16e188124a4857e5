/*
 * Provides small helpers for the app shell. They build navigation specs from AppSection entries
 * and turn the theme mode into an effective dark-theme flag. They also merge a new file selection
 * into an existing ordered list, and list a directory's direct children that pass a type check,
 * sorted by lowercased name.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.foundation.image.isSupportedImageFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedMediaFile
import com.ixlatia.txgj.pc.foundation.image.isSupportedPdfFile
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.components.AppNavigationItemSpec
import java.io.File
import java.util.Locale

/**
 * Only Home and Records go into the primary list; Settings is exposed through its own item below.
 */
internal val AppPrimaryNavigationItems = listOf(
    AppSection.Home,
    AppSection.Records
).map { section ->
    AppNavigationItemSpec(
        key = section.name,
        title = section.title,
        icon = section.icon
    )
}

internal val AppSettingsNavigationItem = AppSection.Settings.toNavigationItemSpec()

private fun AppSection.toNavigationItemSpec(): AppNavigationItemSpec = AppNavigationItemSpec(
    key = name,
    title = title,
    icon = icon
)

internal fun AppThemeMode.resolveDarkTheme(systemDarkTheme: Boolean): Boolean = when (this) {
    AppThemeMode.System -> systemDarkTheme
    AppThemeMode.Light -> false
    AppThemeMode.Dark -> true
}

/**
 * Keeps the selected files in their current order and appends the selected files not yet in this list.
 */
internal fun List<File>.reorderedWithSelection(selection: List<File>): List<File> {
    // Files are matched by absolute path. Example: this list [a, b, c] with selection [c, d, a]
    // keeps [a, c] in their current order, appends [d], and returns [a, c, d].
    val selectionPaths = selection.map { it.absolutePath }.toSet()
    val preserved = filter { it.absolutePath in selectionPaths }
    val preservedPaths = preserved.map { it.absolutePath }.toSet()
    val appended = selection.filterNot { it.absolutePath in preservedPaths }
    return preserved + appended
}

internal fun File.listWorkbenchImageFiles(): List<File> = listWorkbenchFiles(File::isSupportedImageFile)

internal fun File.listWorkbenchMediaFiles(): List<File> = listWorkbenchFiles(File::isSupportedMediaFile)

internal fun File.listWorkbenchPdfFiles(): List<File> = listWorkbenchFiles(File::isSupportedPdfFile)

private fun File.listWorkbenchFiles(accepts: (File) -> Boolean): List<File> {
    // A file that is not a directory gives an empty list, and so does a null result from
    // listFiles. Subfolders are not searched.
    if (!isDirectory) return emptyList()
    return listFiles()
        ?.filter(accepts)
        ?.sortedBy { candidate -> candidate.name.lowercase(Locale.ROOT) }
        ?: emptyList()
}

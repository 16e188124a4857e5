/*
 * Filters selected files by the policy's lowercase extension set, caps them at maxSelectedFiles
 * and collects notices about what was dropped; a null set or limit skips that step.
 */
@file:JvmName("ImageWorkbenchFeatureDefinitionKt")

package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File
import java.util.Locale

fun ImageWorkbenchSourcePolicy.normalize(files: List<File>): ImageWorkbenchNormalizedSources {
    val supportedFiles = if (supportedExtensions == null) {
        files
    } else {
        files.filter { file ->
            file.extension.lowercase(Locale.ROOT) in supportedExtensions
        }
    }
    val unsupportedCount = files.size - supportedFiles.size
    val limitedFiles = maxSelectedFiles?.let { supportedFiles.take(it) } ?: supportedFiles
    val notices = mutableListOf<ImageWorkbenchNotice>()
    // At most one of these notices is added: an error when every file is unsupported, otherwise a
    // warning, where 2 unsupported of 5 puts 2 in place of {count}.
    when {
        files.isNotEmpty() && supportedFiles.isEmpty() && unsupportedSelectionMessage != null ->
            notices += ImageWorkbenchNotice(unsupportedSelectionMessage, ImageWorkbenchNoticeLevel.Error)
        unsupportedCount > 0 && skippedUnsupportedMessage != null ->
            notices += ImageWorkbenchNotice(
                message = skippedUnsupportedMessage.replace("{count}", unsupportedCount.toString()),
                level = ImageWorkbenchNoticeLevel.Warning,
            )
    }
    // Counts supported files only, so a limit of 3 with 5 supported files keeps the first 3 and
    // adds this warning.
    if (maxSelectedFiles != null && supportedFiles.size > maxSelectedFiles && selectionLimitMessage != null) {
        notices += ImageWorkbenchNotice(selectionLimitMessage, ImageWorkbenchNoticeLevel.Warning)
    }
    return ImageWorkbenchNormalizedSources(
        files = limitedFiles,
        notices = notices,
    )
}

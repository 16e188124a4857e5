/*
 * Helpers for finishing an export batch: they derive the overall status from the counts and
 * collect output files without duplicate paths.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessStatus
import java.io.File

fun imageWorkbenchProcessStatus(savedCount: Int, failedCount: Int): ImageWorkbenchProcessStatus {
    return when {
        // An empty batch, with zero saved and zero failed, still counts as Failed.
        savedCount == 0 -> ImageWorkbenchProcessStatus.Failed
        failedCount == 0 -> ImageWorkbenchProcessStatus.Success
        else -> ImageWorkbenchProcessStatus.PartialFailed
    }
}

fun MutableMap<String, File>.addByPathIfAbsent(file: File) {
    // The first file stored under an absolute path wins, and later duplicates are ignored.
    this[file.absolutePath] ?: set(file.absolutePath, file)
}

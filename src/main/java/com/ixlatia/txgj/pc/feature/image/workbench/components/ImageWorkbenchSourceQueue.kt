/*
 * Derives a source file's queue status from the workbench's completion info, phase and export
 * progress.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import java.io.File

internal fun ImageWorkbenchContext.sourceStatus(file: File): SourceQueueStatus {
    val completion = completionInfo
    // Failure wins over processed; both lists match on absolute path.
    completion?.failedFiles
        ?.firstOrNull { it.sourceFile.absolutePath == file.absolutePath }
        ?.let { return SourceQueueStatus.Failed(it.reason) }
    if (completion?.processedFiles?.any { it.sourceFile.absolutePath == file.absolutePath } == true) {
        return if (completion.isSavedToLocal) SourceQueueStatus.Saved else SourceQueueStatus.Completed
    }
    // Here only the file name is compared, not the absolute path.
    if (phase == ImageWorkbenchPhase.Processing && exportProgress?.currentFileName == file.name) {
        return SourceQueueStatus.Processing
    }
    // Anything not failed, processed or currently exporting is Pending.
    return SourceQueueStatus.Pending
}

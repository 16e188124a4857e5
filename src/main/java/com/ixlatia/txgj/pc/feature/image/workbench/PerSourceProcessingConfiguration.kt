/*
 * Looks up a source file's plan and optional crop frame spec by the file's absolute path. getValue
 * throws NoSuchElementException for any file not in the map.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import java.io.File

data class PerSourceProcessingConfiguration(
    private val bySourcePath: Map<String, SourceProcessingConfiguration>
) {
    fun planFor(sourceFile: File): ImageWorkbenchProcessPlan {
        return bySourcePath.getValue(sourceFile.absolutePath).plan
    }

    fun cropFrameSpecFor(sourceFile: File): ImageWorkbenchCropFrameSpec? {
        return bySourcePath.getValue(sourceFile.absolutePath).cropFrameSpec
    }
}

/*
 * Collects the outcome of an export: saved files, failed files, pairs of source and output files,
 * and an optional record id. Empty is the base that failure copies from.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageExportFailure
import java.io.File

/**
 * 图片工作台处理结果。
 */
data class ImageWorkbenchProcessResult(
    val savedFiles: List<File>,
    val failedFiles: List<ImageExportFailure>,
    val recordId: Long?,
    val processedFiles: List<ImageWorkbenchProcessedFile>,
) {
    companion object {
        /**
         * Shared result with no files and no record id.
         */
        val Empty = ImageWorkbenchProcessResult(
            savedFiles = emptyList(),
            failedFiles = emptyList(),
            recordId = null,
            processedFiles = emptyList(),
        )

        /**
         * Builds a result that holds only one failure for the given source file, keeping the
         * optional record id.
         */
        fun failure(sourceFile: File, reason: String, recordId: Long? = null): ImageWorkbenchProcessResult {
            return Empty.copy(
                failedFiles = listOf(ImageExportFailure(sourceFile, reason)),
                recordId = recordId,
            )
        }
    }
}

package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageExportFailure
import java.io.File

/**
 * 平台图片批量结果的结果看板数据。
 *
 * 字段只保存输出路径与计数等轻量事实，不保存任何图片字节。
 */
data class ImageWorkbenchCompletionInfo(
    val outputDirectory: File?,
    val savedFiles: List<File>,
    val processedFiles: List<ImageWorkbenchProcessedFile>,
    val failedFiles: List<ImageExportFailure>,
    val sourceCount: Int,
    val durationMillis: Long,
    private val toolName: String,
    val isSavedToLocal: Boolean,
    val recordId: Long?,
) {
    /** 失败文件数量。 */
    val failedCount: Int = failedFiles.size
}

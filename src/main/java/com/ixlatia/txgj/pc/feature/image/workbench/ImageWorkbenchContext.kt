/*
 * Turns one snapshot of workbench inputs into the flags the screen reads, and adds helpers that
 * compare files by absolute path. Derived values are fixed at construction, so changed inputs need
 * a new copy.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.pc.core.feature.AppFeature
import java.io.File

/**
 * 工作台界面读取的稳定上下文。
 */
data class ImageWorkbenchContext(
    val feature: AppFeature,
    val sourceFiles: List<File>,
    val selectedFile: File?,
    val selectedImageState: ImageWorkbenchImageLoadState,
    val phase: ImageWorkbenchPhase,
    val completionInfo: ImageWorkbenchCompletionInfo?,
    val exportProgress: ImageWorkbenchProgress?,
    val isExecuting: Boolean,
    val billingUnitScore: Int,
    val billingTotalScore: Int,
    private val outputDirectory: File?,
    private val outputNamePrefix: String,
    private val outputNameSuffix: String,
    val savesDirectlyAfterProcessing: Boolean,
) {
    /** 正在执行或当前阶段处于忙碌时视为忙碌。 */
    val isBusy: Boolean = isExecuting || phase.isBusy
    val hasSelectedImage: Boolean = selectedFile != null
    /**
     * With no source files this falls back to the selected file alone, or an empty list; e.g. no
     * sources plus a selection gives outputCount 1.
     */
    val availableSourceFiles: List<File> = sourceFiles.ifEmpty { listOfNotNull(selectedFile) }
    val selectedImageSize: IntSize? = (selectedImageState as? ImageWorkbenchImageLoadState.Ready)?.size
    val selectedImageReady: Boolean = selectedImageSize != null

    /** 输出数量等于可用源文件数量。 */
    val outputCount: Int = availableSourceFiles.size
    val hasResult: Boolean = phase.hasResult

    /** 直接保存模式即使刚完成也不显示结果预览。 */
    val showsResultPreview: Boolean = hasResult && !savesDirectlyAfterProcessing
}

/**
 * Returns the first index whose absolute path matches, or -1.
 */
fun List<File>.indexOfWorkbenchFile(file: File): Int {
    val targetPath = file.absolutePath
    return indexOfFirst { it.absolutePath == targetPath }
}

/**
 * Order matters: the same paths reordered compare unequal; the size check keeps indexing in range.
 */
fun List<File>.hasSameWorkbenchFiles(files: List<File>): Boolean {
    if (size != files.size) {
        return false
    }

    return indices.all { index ->
        this[index].absolutePath == files[index].absolutePath
    }
}

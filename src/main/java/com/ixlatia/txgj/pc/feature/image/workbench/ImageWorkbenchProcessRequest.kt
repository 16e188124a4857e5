/*
 * Holds the settings for one workbench export run: the source files, crop session, output folder
 * and name parts, a default plan with optional per-file overrides, and callbacks for progress,
 * partial results and cloud submission. Per-file values are meant to be read through
 * processingPlanFor and cropFrameSpecFor.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.feature.AppFeature
import java.io.File

/**
 * 图片工作台一次导出所需的会话级参数。
 */
data class ImageWorkbenchProcessRequest(
    val feature: AppFeature,
    val sourceFiles: List<File>,
    val cropSession: ImageWorkbenchCropSession,
    val outputDirectory: File,
    val outputNamePrefix: String,
    val outputNameSuffix: String,
    val plan: ImageWorkbenchProcessPlan,
    val cropEnabled: Boolean = true,
    val planForSource: ((File) -> ImageWorkbenchProcessPlan?)? = null,
    private val cropFrameSpecForSource: ((File) -> ImageWorkbenchCropFrameSpec?)? = null,
    val recordOwnerUserId: Long? = null,
    val authenticatedToken: String? = null,
    val ensureSessionCurrent: suspend () -> Unit = {},
    val onProgress: (ImageWorkbenchProgress) -> Unit = {},
    val onPartialResult: (ImageWorkbenchProcessResult) -> Unit = {},
    val onCloudTaskSubmitted: suspend () -> Unit = {},
) {
    // Uses the shared plan when no per-source function is set or when it returns null for this
    // file, so a plan is always returned.
    fun processingPlanFor(sourceFile: File): ImageWorkbenchProcessPlan {
        return planForSource?.invoke(sourceFile) ?: plan
    }

    // Returns null whenever cropEnabled is false, even if a per-source function exists; it also
    // returns null when that function is absent or gives no frame.
    fun cropFrameSpecFor(sourceFile: File): ImageWorkbenchCropFrameSpec? {
        return if (cropEnabled) cropFrameSpecForSource?.invoke(sourceFile) else null
    }
}

/*
 * Describes how a workbench run will process its images: crop only, crop followed by an image
 * engine operation with string parameters, a cloud AI task, or unsupported with a reason.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.image.ImageFeatureOperation
import java.io.File

sealed interface ImageWorkbenchProcessPlan {
    data object CropOnlyPlan : ImageWorkbenchProcessPlan
    data class CropThenImageEnginePlan(
        val operation: ImageFeatureOperation,
        val parameters: Map<String, String>,
    ) : ImageWorkbenchProcessPlan

    /**
     * Every option other than featureCode and kind defaults to null and can be left out.
     */
    data class CloudAiTaskPlan(
        val featureCode: String,
        val kind: ImageWorkbenchCloudAiTaskKind,
        val prompt: String? = null,
        val aspectRatio: String? = null,
        val scale: String? = null,
        val backgroundType: String? = null,
        val color1: String? = null,
        val color2: String? = null,
        val gradientDirection: String? = null,
        val referenceImageFile: File? = null,
    ) : ImageWorkbenchProcessPlan

    data class UnsupportedPlan(val reason: String) : ImageWorkbenchProcessPlan
}

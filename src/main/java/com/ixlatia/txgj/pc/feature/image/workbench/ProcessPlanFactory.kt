/*
 * Builds the processing plan for a session and context. Implementers must supply only
 * buildProcessPlan; the crop frame spec defaults to null and the outside-crop preview to Default.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

interface ProcessPlanFactory {
    fun buildProcessPlan(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): ImageWorkbenchProcessPlan

    fun cropFrameSpec(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): ImageWorkbenchCropFrameSpec? = null

    fun cropOutsidePreview(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): ImageWorkbenchCropOutsidePreview = ImageWorkbenchCropOutsidePreview.Default
}

/*
 * Pairs one source's process plan with its crop frame spec, which may be null.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class SourceProcessingConfiguration(
    val plan: ImageWorkbenchProcessPlan,
    val cropFrameSpec: ImageWorkbenchCropFrameSpec?
)

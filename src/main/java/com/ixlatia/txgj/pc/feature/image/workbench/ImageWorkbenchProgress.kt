/*
 * Reports batch progress as a count of completed items out of a total, with the current file name
 * and stage.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchProgress(
    val completedCount: Int,
    val totalCount: Int,
    val currentFileName: String?,
    val stage: ImageWorkbenchProgressStage = ImageWorkbenchProgressStage.Processing
) {
    /**
     * A zero total gives 0; for example, 3 of 4 gives 0.75, clamped to 0..1.
     */
    val fraction: Float
        get() = if (totalCount > 0) {
            completedCount.toFloat() / totalCount
        } else {
            0f
        }.coerceIn(0f, 1f)
}

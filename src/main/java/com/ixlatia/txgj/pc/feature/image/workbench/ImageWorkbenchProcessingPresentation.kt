/*
 * Holds workbench processing display options: a force-crop flag, off by default, and cancellation
 * text.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

data class ImageWorkbenchProcessingPresentation(
    val forceCropEnabled: Boolean = false,
    val cancellationMessage: String = "已取消处理"
)

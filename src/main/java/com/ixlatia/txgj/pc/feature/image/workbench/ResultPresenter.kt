/*
 * Hooks that shape how results are shown for a session and context. By default there is no caption
 * prefix and no transparency grid, and a failure message is the reason after a fixed Chinese
 * label.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

interface ResultPresenter {
    fun resultPreviewCaptionPrefix(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): String? = null

    fun resultPreviewShowsTransparencyGrid(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext
    ): Boolean = false

    fun processFailureMessage(
        state: ImageFeatureSession,
        context: ImageWorkbenchContext,
        reason: String
    ): String = "处理失败：$reason"
}

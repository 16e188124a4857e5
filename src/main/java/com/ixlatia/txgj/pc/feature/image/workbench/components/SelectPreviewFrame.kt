package com.ixlatia.txgj.pc.feature.image.workbench.components

/**
 * Callback object that passes a preview frame index to the controller, with no range check here.
 */
internal class SelectPreviewFrame(
    private val controller: ImageWorkbenchGifWorkspaceController,
) : (Int) -> Unit {
    override fun invoke(index: Int) = controller.selectPreviewFrame(index)
}

package com.ixlatia.txgj.pc.feature.image.workbench.components

internal class SelectPreviewFrame(
    private val receiver: ImageWorkbenchGifWorkspaceController,
) : (Int) -> Unit {
    /**
     * No bounds check here; the index goes to the controller unchanged.
     */
    override fun invoke(index: Int) = receiver.selectPreviewFrame(index)
}

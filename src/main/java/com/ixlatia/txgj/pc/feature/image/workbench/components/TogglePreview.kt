package com.ixlatia.txgj.pc.feature.image.workbench.components

/**
 * Function object that forwards each no-argument call to the controller's togglePreview.
 */
internal class TogglePreview(
    private val controller: ImageWorkbenchGifWorkspaceController,
) : () -> Unit {
    override fun invoke() = controller.togglePreview()
}

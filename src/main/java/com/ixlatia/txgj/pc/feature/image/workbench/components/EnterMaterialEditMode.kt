/*
 * Callback object that hands the chosen material edit mode, unchanged, to the controller's
 * enterMaterialEditMode.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal class EnterMaterialEditMode(
    private val controller: ImageWorkbenchGifWorkspaceController,
) : (ImageWorkbenchGifMaterialEditMode) -> Unit {
    override fun invoke(mode: ImageWorkbenchGifMaterialEditMode) {
        controller.enterMaterialEditMode(mode)
    }
}

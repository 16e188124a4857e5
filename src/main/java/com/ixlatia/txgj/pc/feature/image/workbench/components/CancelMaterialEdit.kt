/*
 * Function object that forwards each no-argument call to the controller's cancelMaterialEdit.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal class CancelMaterialEdit(
    private val controller: ImageWorkbenchGifWorkspaceController,
) : () -> Unit {
    override fun invoke() = controller.cancelMaterialEdit()
}

package com.ixlatia.txgj.pc.feature.image.workbench.components

/**
 * Callback object that forwards each paper scale value to the shared workspace zoom state.
 */
internal class UpdatePaperScale(
    private val zoomState: WorkspaceZoomState,
) : (Float) -> Unit {
    override fun invoke(scale: Float) = zoomState.updatePaperScale(scale)
}

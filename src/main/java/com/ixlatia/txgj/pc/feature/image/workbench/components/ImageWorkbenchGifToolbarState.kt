/*
 * Models what the GIF toolbar shows: the timeline, a selected material, or a material being
 * edited, the last two carrying their edit mode.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal sealed interface ImageWorkbenchGifToolbarState {
    data object Timeline : ImageWorkbenchGifToolbarState

    data class MaterialSelected(
        val editMode: ImageWorkbenchGifMaterialEditMode
    ) : ImageWorkbenchGifToolbarState

    data class MaterialEditing(
        val editMode: ImageWorkbenchGifMaterialEditMode
    ) : ImageWorkbenchGifToolbarState
}

/*
 * Models image-info loading as empty, in progress, loaded with details, or failed with a message.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

internal sealed interface ImageInfoLoadState {
    data object Empty : ImageInfoLoadState

    data object Loading : ImageInfoLoadState

    data class Ready(
        val info: WorkbenchImageInfo
    ) : ImageInfoLoadState

    data class Failed(
        val message: String
    ) : ImageInfoLoadState
}

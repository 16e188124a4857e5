/*
 * Models an image load as Loading, Ready with its IntSize, or Failed with a message; a when over
 * it needs no else.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.unit.IntSize

sealed interface ImageWorkbenchImageLoadState {
    data object Loading : ImageWorkbenchImageLoadState
    data class Ready(val size: IntSize) : ImageWorkbenchImageLoadState
    data class Failed(val message: String) : ImageWorkbenchImageLoadState
}

/*
 * Keeps separate zoom levels for the cropper and the paper canvas as Compose state, and
 * activeScale picks one by the custom-canvas flag. Updates drop non-finite values and clamp the
 * rest, while resetCropper also bumps a counter that consumers can key on.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

@Stable
class WorkspaceZoomState {
    var cropperScale by mutableFloatStateOf(1f)
        private set
    var paperScale by mutableFloatStateOf(1f)
        private set
    var cropperResetKey by mutableIntStateOf(0)
        private set

    fun activeScale(customCanvasActive: Boolean): Float = if (customCanvasActive) paperScale else cropperScale

    fun updateCropperScale(value: Float) {
        // NaN or infinity leaves the scale unchanged, and 5f is stored as 3.0f.
        if (value.isFinite()) cropperScale = value.coerceIn(0.38f, 3.0f)
    }

    fun updatePaperScale(value: Float) {
        if (value.isFinite()) paperScale = value.coerceIn(0.45f, 3.0f)
    }

    fun resetCropper() {
        cropperScale = 1f
        cropperResetKey++
    }
}

/**
 * A new featureCode yields a fresh state with both scales at 1.
 */
@Composable
fun rememberWorkspaceZoomState(featureCode: String): WorkspaceZoomState = remember(featureCode) { WorkspaceZoomState() }

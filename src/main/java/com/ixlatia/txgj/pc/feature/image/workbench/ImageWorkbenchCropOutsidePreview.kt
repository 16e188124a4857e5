/*
 * Three mutually exclusive preview choices for the area outside the crop: a default, a
 * transparency grid, or one solid Color.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.graphics.Color

sealed interface ImageWorkbenchCropOutsidePreview {
    data object Default : ImageWorkbenchCropOutsidePreview
    data object TransparencyGrid : ImageWorkbenchCropOutsidePreview
    data class Solid(val color: Color) : ImageWorkbenchCropOutsidePreview
}

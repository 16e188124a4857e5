package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.ui.unit.IntSize

/**
 * Limits of zooming in the cropper
 *
 * @property originalImageSize size of the original image
 * @property view size of the cropper view
 * @property minCropSize minimum allowed size of the resulted cropping rectangle
 */
class ZoomLimits(
    originalImageSize: IntSize,
    view: IntSize,
    val minCropSize: Float
) {

    /**
     * Maximum zoom factor, derived from the full image size and [minCropSize]
     */
    private val maxFactor: Float

    init {
        val viewAspectRatio = view.width.toFloat() / view.height
        val imageAspectRatio = originalImageSize.width.toFloat() / originalImageSize.height

        // A view wider in ratio than the image leaves height as the limiting side; that side is
        // never taken below the view's.
        val isViewFitToImageBounds = viewAspectRatio > imageAspectRatio // Fit to bounds
        val fullImageSize =
            if (isViewFitToImageBounds) originalImageSize.height.coerceAtLeast(view.height)
            else originalImageSize.width.coerceAtLeast(view.width)
        // A limiting side of 4000 with minCropSize 100 gives 40.
        maxFactor = fullImageSize / minCropSize
    }
}

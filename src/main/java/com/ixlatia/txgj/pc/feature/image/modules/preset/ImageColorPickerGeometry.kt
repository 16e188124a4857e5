/*
 * Fits the image inside the canvas by the smaller axis ratio, multiplies that by viewportScale,
 * and centers the result; for example, a 400×400 image on an 800×600 canvas at scale 1 gives
 * drawScale 1.5, left 100 and top 0.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import kotlin.math.min

internal data class ImageColorPickerGeometry(
    private val canvasWidth: Float,
    private val canvasHeight: Float,
    private val imageWidth: Int,
    private val imageHeight: Int,
    private val viewportScale: Float,
) {
    val drawScale: Float = min(canvasWidth / imageWidth, canvasHeight / imageHeight) * viewportScale
    val left: Float = (canvasWidth - imageWidth * drawScale) / 2f
    val top: Float = (canvasHeight - imageHeight * drawScale) / 2f
}

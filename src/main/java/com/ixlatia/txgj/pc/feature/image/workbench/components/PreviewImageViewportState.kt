/*
 * Holds the zoom scale and pan offset for one bitmap in a fixed-size viewport as Compose state.
 * Pan is measured from the viewport center, and imageTopLeft turns scale and pan into a drawing
 * position that contains also uses for hit tests. zoomBy and panBy pass every new pan through
 * constrained, so an oversized image cannot be dragged past its edges and an axis that fits stays
 * centered.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize

/**
 * 预览视口的缩放与平移状态，以视口中心为锚点计算图片位置。
 */
class PreviewImageViewportState internal constructor(
    private val bitmap: ImageBitmap,
    private val viewportSize: IntSize,
) {
    /**
     * Largest scale that fits the whole bitmap, capped at 1 so small images are never enlarged; a
     * 2000×1000 bitmap in an 800×600 viewport gives min(0.4, 0.6, 1) = 0.4.
     */
    private val fitScale = minOf(
        viewportSize.width.toFloat() / bitmap.width.toFloat(),
        viewportSize.height.toFloat() / bitmap.height.toFloat(),
        1f,
    )
    /**
     * A quarter of the fit scale, so 0.4 gives a floor of 0.1.
     */
    private val minimumScale = fitScale * 0.25f
    private val maximumScale = 8f
    private val center = Offset(viewportSize.width / 2f, viewportSize.height / 2f)

    var scale by mutableFloatStateOf(fitScale)
        private set

    /**
     * `pan` 是相对预览中心的偏移。
     */
    var pan by mutableStateOf(Offset.Zero)
        private set

    val canZoomOut: Boolean
        get() = scale > minimumScale

    val canZoomIn: Boolean
        get() = scale < maximumScale

    /**
     * True when either scaled side overflows the viewport, which is exactly when constrained
     * allows a nonzero pan.
     */
    val canPan: Boolean
        get() = bitmap.width * scale > viewportSize.width ||
            bitmap.height * scale > viewportSize.height

    /**
     * 图片当前左上角，由视口中心、平移和缩放共同决定；命中测试也使用它。
     */
    val imageTopLeft: Offset
        get() {
            val imageCenter = center + pan
            return imageCenter - Offset(
                bitmap.width * scale / 2f,
                bitmap.height * scale / 2f,
            )
        }

    fun fitToWindow() {
        scale = fitScale
        pan = Offset.Zero
    }

    fun showOriginalSize() {
        scale = 1f
        pan = Offset.Zero
    }

    /**
     * 默认以视口中心缩放；传入光标/手势位置时保持该处的图片点不动。
     */
    fun zoomBy(factor: Float, anchor: Offset = center) {
        // With scale 0.4 and factor 2 the target is 0.8, clamped into the range from minimumScale
        // to 8.
        val targetScale = (scale * factor).coerceIn(minimumScale, maximumScale)
        val anchorFromCenter = anchor - center
        // Keeps the image point under the anchor fixed: with the anchor 100 px right of center,
        // pan 0 and a doubled scale, targetPan = 100 - 100 × 2 = -100.
        val targetPan = anchorFromCenter - (anchorFromCenter - pan) * (targetScale / scale)
        // Pan is limited using the target scale, so the limits match the image size after this
        // zoom.
        pan = constrained(targetPan, targetScale)
        scale = targetScale
    }

    fun panBy(delta: Offset) {
        pan = constrained(pan + delta, scale)
    }

    fun contains(position: Offset): Boolean {
        val topLeft = imageTopLeft
        val right = topLeft.x + bitmap.width * scale
        val bottom = topLeft.y + bitmap.height * scale
        // The ranges include both edges.
        return position.x in topLeft.x..right && position.y in topLeft.y..bottom
    }

    private fun constrained(offset: Offset, targetScale: Float): Offset {
        // Each limit is half the overflow: 2000 px at scale 0.8 is 1600 px in an 800 px viewport,
        // giving ±400. A negative overflow becomes 0, which locks that axis to the center.
        val horizontalLimit = ((bitmap.width * targetScale - viewportSize.width) / 2f)
            .coerceAtLeast(0f)
        val verticalLimit = ((bitmap.height * targetScale - viewportSize.height) / 2f)
            .coerceAtLeast(0f)
        return Offset(
            x = offset.x.coerceIn(-horizontalLimit, horizontalLimit),
            y = offset.y.coerceIn(-verticalLimit, verticalLimit),
        )
    }
}

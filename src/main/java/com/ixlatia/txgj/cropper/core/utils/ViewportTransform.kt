package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Matrix
import kotlin.math.abs
import kotlin.math.min

class ViewportTransform {
    private var originalScale = 1f

    private var imageRegion: Rect = Rect.Zero
    private var viewportBounds: Rect = Rect.Zero

    /**
     * Every assignment notifies readers, even when the new matrix holds equal values.
     */
    private var mutableMatrix by mutableStateOf(Matrix(), neverEqualPolicy())
    /**
     * Recomputed only when mutableMatrix is reassigned; editing its values in place would leave
     * this and scale stale, so updates edit a copy.
     */
    private val inverseMatrixState = derivedStateOf {
        Matrix().apply {
            setFrom(mutableMatrix)
            invert()
        }
    }
    private val scaleState = derivedStateOf {
        // Takes the x scale as the zoom; every update here scales x and y alike.
        mutableMatrix.values[m00]
    }

    val inverseMatrix: Matrix
        get() = inverseMatrixState.value

    val scale: Float
        get() = scaleState.value

    val relativeScale: Float
        get() = scale / originalScale

    val matrix: Matrix
        get() = mutableMatrix

    /**
     * Applies zoom to the transform
     * @param center the center point of zoom
     * @param factor growth or shrinking factor for zoom
     * @param pan optional pan offset alongside zooming
     */
    fun zoom(center: Offset, factor: Float, pan: Offset = Offset.Zero) {
        val isInvalidConditions = viewportBounds.isEmpty || !factor.isFinite() || factor <= 0f
        if (isInvalidConditions) return

        // Relative scale stays within 0.38..3 of the fit scale; at 2.5 with factor 2 the result is
        // clamped to 3, so newFactor becomes 1.2.
        val newRelativeScale = (relativeScale * factor).coerceIn(0.38f, 3f)
        val newFactor = newRelativeScale / relativeScale

        // Apply zoom factor and panning to the matrix
        val newMatrix = mutableMatrix.copy()
        val v = newMatrix.values
        v[m00] *= newFactor // Scale X
        v[m11] *= newFactor // Scale Y
        // Scales the translation about center so the point under center stays put, then adds pan.
        v[m02] = center.x + (v[m02] - center.x) * newFactor + pan.x
        v[m12] = center.y + (v[m12] - center.y) * newFactor + pan.y

        // Apply pan limitations based on the image size and viewport size
        newMatrix.constrainPan(viewportBounds, imageRegion)

        // Update transforms
        mutableMatrix = newMatrix
    }

    fun pan(delta: Offset) {
        if (viewportBounds.isEmpty) return

        val newMatrix = mutableMatrix.copy()
        val v = newMatrix.values
        v[m02] += delta.x
        v[m12] += delta.y

        newMatrix.constrainPan(viewportBounds, imageRegion)
        mutableMatrix = newMatrix
    }

    fun setRelativeScale(value: Float) {
        val isInvalidConditions = !value.isFinite() || viewportBounds.isEmpty
        if (isInvalidConditions) return

        val targetRelativeScale = value.coerceIn(0.38f, 3f)
        if (abs(targetRelativeScale - relativeScale) < 0.0001f) return

        // recalculate zoom center for the new zoom
        val newCenter = viewportBounds.center // use the center of visible area

        // Calculate the relative zoom factor from the current level
        val zoomFactor = targetRelativeScale / relativeScale

        zoom(newCenter, zoomFactor)
    }

    fun fit(imageRegion: Rect, viewportBounds: Rect, relativeScale: Float) {
        if (imageRegion.isEmpty || viewportBounds.isEmpty) return

        this.imageRegion = imageRegion
        this.viewportBounds = viewportBounds

        // Get a fit region to fit the image, and use it to calculate the initial scale
        val fitRegion = fitBounds(imageRegion, viewportBounds)
        // Scale at which the image exactly fits the viewport; relativeScale is measured against
        // it, so 1 means fitted.
        originalScale = fitRegion.width / imageRegion.width

        // Build the initial crop region
        val initialRelativeScale = if (relativeScale.isFinite()) {
            relativeScale.coerceIn(0.38f, 3f)
        } else {
            1f // default zoom level of 1 when the value is not finite
        }

        val initialCropRegion = Rect(
            offset = Offset.Zero,
            size = fitRegion.size * initialRelativeScale
        ).centerIn(viewportBounds)

        // Apply all transform to the initial matrix
        val newMatrix = Matrix().apply {
            setRectToRect(imageRegion, initialCropRegion)
        }

        mutableMatrix = newMatrix
    }

    fun snapFit(inner: Rect, outer: Rect) {
        val newInner = fitBounds(inner, outer)

        val newMatrix = mutableMatrix
            .copy()
            .apply {
                val t = Matrix()
                t.setRectToRect(inner, newInner)
                timesAssign(t)
            }

        mutableMatrix = newMatrix
    }

    /**
     * Scales [inner] uniformly to fit into [outer] and centers it there
     */
    private fun fitBounds(inner: Rect, outer: Rect): Rect {
        val fitScale = min(outer.width / inner.width, outer.height / inner.height)
        return Rect(
            offset = Offset.Zero,
            size = inner.size * fitScale
        ).centerIn(outer)
    }
}

/**
 * Indices into the column-major 4x4 values array: 0 and 5 are the x and y scale, 12 and 13 the x
 * and y translation.
 */
private const val m00: Int = 0
private const val m02: Int = 12
private const val m11: Int = 5
private const val m12: Int = 13

/**
 * Translate the matrix to block the image region beyond the viewport bounds
 */
private fun Matrix.constrainPan(viewportBounds: Rect, contentPositionInViewport: Rect) {
    // Content rect in viewport coordinates after this transform.
    val adjustedRegion = map(contentPositionInViewport)
    val panX =
        adjustment(adjustedRegion.left, adjustedRegion.right, viewportBounds.left, viewportBounds.right)
    val panY =
        adjustment(adjustedRegion.top, adjustedRegion.bottom, viewportBounds.top, viewportBounds.bottom)
    values[m02] += panX
    values[m12] += panY
}

/**
 * Calculate adjustment to constrain the pan within bounds
 * When zoomed out, keep image centered; when zoomed in, prevent edges from going inside
 */
private fun adjustment(innerFrom: Float, innerTo: Float, outerFrom: Float, outerTo: Float): Float {
    val innerSize = innerTo - innerFrom
    val outerSize = outerTo - outerFrom

    // With outer 0..400, inner 50..250 fits and moves by 50 to 100..300; inner 50..650 is larger
    // and moves by -50 so its left edge meets 0.
    val isFullyInsideOuter = innerSize <= outerSize
    if (isFullyInsideOuter) {
        // Center the image when zoom out
        return (outerFrom + outerTo - innerFrom - innerTo) / 2f
    } else {
        // zoom in, prevent edges from going inside outer bounds
        val lowerBound = outerTo - innerTo  // shift of lower edge
        val upperBound = outerFrom - innerFrom // shift of upper edge
        // Since innerSize exceeds outerSize, lowerBound is never above upperBound, so coerceIn
        // does not throw.
        return 0f.coerceIn(lowerBound, upperBound)
    }
}

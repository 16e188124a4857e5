/*
 * Turns pointer gestures over the cropper into viewport pans and zooms or into edits of the crop
 * rectangle. A press is mapped into image coordinates and checked against the handles, then the
 * region's interior, and the result is kept in pendingDrag; a pan-only press keeps a view-space
 * anchor in panPrev instead. Moves read those two states, onClear resets both, and zooms apply
 * only while no drag is active. A drag or pan takes effect only after onDown has set its state.
 */
package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.round
import androidx.compose.ui.unit.toOffset

import com.ixlatia.txgj.cropper.core.utils.GestureCallbacks
import com.ixlatia.txgj.cropper.core.utils.ViewportTransform
import com.ixlatia.txgj.cropper.core.utils.ZoomLimits
import com.ixlatia.txgj.cropper.core.utils.abs
import com.ixlatia.txgj.cropper.core.utils.onGestures
import com.ixlatia.txgj.cropper.core.utils.resize

/**
 * Marker handle for moving the whole region, compared by value in onMove.
 */
private val MoveHandle = Offset(0.5f, 0.5f)

fun Modifier.cropperTouch(
    region: Rect,
    onRegion: (Rect) -> Unit,
    touchRad: Dp,
    handles: List<Offset>,
    viewportTransform: ViewportTransform,
    zoomLimits: ZoomLimits,
    onViewportScaleChange: (Float) -> Unit,
): Modifier = composed {
    val density = LocalDensity.current
    // Divides by the viewport scale so the radius is in image units, e.g. 24dp at density 2 is
    // 48px, and at scale 2 that is 24 image px.
    val hitRadius = remember(touchRad, viewportTransform.scale) {
        with(density) { touchRad.toPx() } / viewportTransform.scale
    }
    val hitRadiusSq = hitRadius * hitRadius

    // Drag state (nullable = no active drag)
    val pendingDrag: MutableState<DragHandle?> = remember { mutableStateOf(null) }
    // View-space panning anchor
    val panPrev = remember { mutableStateOf<Offset?>(null) }

    /** Called when a gesture starts. */
    val onDown: (Offset, Boolean) -> Unit = remember(viewportTransform, handles, region, hitRadiusSq) {
        { pos, panOnly ->
            pendingDrag.value = null
            // Pan-only presses anchor in view space and skip handle lookup.
            panPrev.value = if (panOnly) pos else null

            val imgPos = viewportTransform.inverseMatrix.map(pos)
            val handle = if (panOnly) null else handles.findHandle(region, imgPos, hitRadiusSq)
            if (handle != null) {
                // Keeps the press position and region so each move is measured from the press, not
                // from the last frame.
                pendingDrag.value = DragHandle(handle, imgPos, region)
            }
        }
    }

    /** Called on every continuous motion event. */
    val onMove: (Offset) -> Unit = remember(viewportTransform, zoomLimits, onRegion) {
        { pos ->
            // View-space panning
            panPrev.value?.let { prev ->
                viewportTransform.pan(pos - prev)
                // Panning is incremental, so the anchor advances every frame.
                panPrev.value = pos // reset anchor for next frame
            }

            // Image-space dragging
            pendingDrag.value?.let { drag ->
                val imgPos = viewportTransform.inverseMatrix.map(pos)
                // Total image-space displacement since the press, rounded to whole pixels.
                val dragDistance = (imgPos - drag.initialPos).round().toOffset()
                onRegion(
                    if (drag.handle != MoveHandle) {
                        drag.initialRegion.resize(
                            drag.handle,
                            dragDistance,
                            zoomLimits.minCropSize,
                        )
                    } else drag.initialRegion.translate(dragDistance),
                )
            }
        }
    }

    /** Clears any active drag or pan. */
    val onClear: () -> Unit = remember {
        {
            pendingDrag.value = null
            panPrev.value = null
        }
    }

    /** Called on zoom gestures. */
    val onZoom: (Float, Offset, Offset) -> Unit = remember(viewportTransform, onViewportScaleChange) {
        { scale, centroid, pan ->
            // Only zoom when not dragging a handle
            if (pendingDrag.value == null) {
                // Zoom is ignored while a handle or move drag is active.
                viewportTransform.zoom(centroid, scale, pan)
                onViewportScaleChange(viewportTransform.relativeScale)
            }
        }
    }

    // Hands the four callbacks to the shared gesture handler.
    onGestures(
        GestureCallbacks(
            onDown,
            onMove,
            onClear,
            onZoom,
        ),
    )
}

/**
 * Returns the first handle within the hit radius, so list order sets priority when handles
 * overlap; otherwise returns MoveHandle if the press lies inside the region.
 */
private fun List<Offset>.findHandle(
    region: Rect,
    pos: Offset,
    hitRadiusSq: Float,
): Offset? {
    // With no handles, even a press inside the region starts no drag.
    if (isEmpty()) return null
    return firstOrNull {
        (region.abs(it) - pos).getDistanceSquared() <= hitRadiusSq
    } ?: if (region.contains(pos)) MoveHandle else null
}

/** 一次拖动：按下的手柄、按下时的位置（图片坐标）与裁切框。 */
internal class DragHandle(
    val handle: Offset,
    val initialPos: Offset,
    val initialRegion: Rect,
)

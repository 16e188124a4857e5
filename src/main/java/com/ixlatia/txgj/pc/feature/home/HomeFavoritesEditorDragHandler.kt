/*
 * Turns a pointer drag on one favorite tile into a reorder request. Drag start records the tile's
 * bounds and the pointer position, then sets the shared dragged, offset and target states. Each
 * move adds to the offset and retargets to the tile whose center is nearest the dragged center.
 * Release moves to that target's index, and both end and cancel reset the states through stopDrag.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.feature.AppFeature

private class HomeFavoritesEditorDragHandler(
    private val feature: AppFeature,
    private val draggedCodeState: MutableState<String?>,
    private val dragOffsetState: MutableState<Offset>,
    private val targetCodeState: MutableState<String?>,
    private val currentFeaturesState: State<List<AppFeature>>,
    private val moveToState: State<(String, Int) -> Unit>,
    private val bounds: SnapshotStateMap<String, Rect>,
    private val areaBoundsState: MutableState<Rect>,
) {
    /**
     * The list and move callback are read through their states inside the callbacks, so changes
     * made during a drag are picked up.
     */
    suspend operator fun invoke(inputScope: PointerInputScope) {
        // Pointer start is the tile's top-left plus the touch point, which puts it in the same
        // frame as the tile bounds and the area bounds.
        var pointerStart = Offset.Zero
        var itemStart = Rect.Zero
        inputScope.detectDragGestures(
            onDragStart = { localOffset ->
                itemStart = bounds[feature.code] ?: Rect.Zero
                pointerStart = itemStart.topLeft + localOffset
                draggedCodeState.value = feature.code
                dragOffsetState.value = Offset.Zero
                targetCodeState.value = feature.code
            },
            onDrag = { change, dragAmount ->
                change.consume()
                dragOffsetState.value = dragOffsetState.value + dragAmount
                val draggedPointer = pointerStart + dragOffsetState.value
                val draggedCenter = itemStart.center + dragOffsetState.value
                val areaBounds = areaBoundsState.value
                val threshold = with(inputScope) { 16.dp.toPx() }
                targetCodeState.value = if (areaBounds.inflate(threshold).contains(draggedPointer)) {
                    // Squared distance between centers picks the nearest tile, possibly the
                    // dragged one; tiles with no bounds score Float.MAX_VALUE, and an empty list
                    // gives null.
                    currentFeaturesState.value.minByOrNull { item ->
                        bounds[item.code]?.let { itemBounds -> (itemBounds.center - draggedCenter).getDistanceSquared() }
                            ?: Float.MAX_VALUE
                    }?.code
                } else {
                    // A pointer outside the area grown by 16 dp on every side clears the target,
                    // so release moves nothing.
                    null
                }
            },
            onDragEnd = {
                val targetIndex = currentFeaturesState.value.indexOfFirst { it.code == targetCodeState.value }
                if (targetIndex >= 0 && targetCodeState.value != feature.code) {
                    // Dropping on the third tile passes index 2; a null or self target gives no
                    // move.
                    moveToState.value(feature.code, targetIndex)
                }
                stopDrag(draggedCodeState, dragOffsetState, targetCodeState)
            },
            onDragCancel = {
                stopDrag(draggedCodeState, dragOffsetState, targetCodeState)
            },
        )
    }
}

/*
 * Lets the user drag a watermark across an image preview. At drag start it tests whether the
 * pointer hit the watermark, with dragHitSlopPx of slop, and records where it grabbed. Each later
 * move, while that hit holds, sends a new center to updateWatermarkCenter. Center and size are
 * read from State when used, so current values apply.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class ImageWatermarkDragHandler(
    private val currentWatermarkCenterPx: State<Offset>,
    private val currentWatermarkSizePx: State<IntSize>,
    private val dragHitSlopPx: Float,
    private val imageWidthPx: Float,
    private val imageHeightPx: Float,
    private val state: PresetImageFeatureSession,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Set only by a drag that begins on the watermark; moves are ignored while false, and end
        // or cancel clears it.
        var dragging = false
        // Distance from the pointer to the watermark center when the drag started.
        var dragOffset = Offset.Zero
        detectDragGestures(
            onDragStart = { offset ->
                val center = currentWatermarkCenterPx.value
                dragging = isWatermarkHit(dragHitSlopPx, offset, center, currentWatermarkSizePx.value)
                dragOffset = offset - center
            },
            onDragEnd = { dragging = false },
            onDragCancel = { dragging = false },
        ) { change, _ ->
            if (!dragging) {
                return@detectDragGestures
            }
            change.consume()
            // Subtracting the grab offset keeps the grabbed point under the pointer: grabbed 10 px
            // right of center, a pointer at (110, 50) gives center (100, 50).
            updateWatermarkCenter(
                imageWidthPx = imageWidthPx,
                imageHeightPx = imageHeightPx,
                state = state,
                currentWatermarkSizePx = currentWatermarkSizePx,
                center = change.position - dragOffset,
            )
        }
    }
}

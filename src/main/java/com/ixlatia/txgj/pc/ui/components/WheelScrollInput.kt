/*
 * Turns mouse-wheel events into one signed delta on the chosen axis, multiplies it by 72 and
 * passes it to dispatchRawDelta, whose return value decides whether the event is consumed. The
 * pointerInput coroutine restarts when inputKey, axis or consumeAtEdge changes, and it skips every
 * non-scroll event.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

internal fun Modifier.wheelScrollInput(
    inputKey: Any,
    axis: WheelScrollAxis,
    consumeAtEdge: Boolean = false,
    dispatchRawDelta: (Float) -> Float
): Modifier {
    return pointerInput(inputKey, axis, consumeAtEdge) {
        awaitPointerEventScope {
            while (true) {
                val event = awaitPointerEvent()
                if (event.type != PointerEventType.Scroll) {
                    continue
                }

                val scrollDelta = event.changes.firstOrNull()?.scrollDelta
                // Only the first change is read. On a tie the other axis wins: Horizontal with (0,
                // 3) dispatches 3 * 72 = 216 from the vertical wheel, and Vertical with (2, 2)
                // takes x.
                val rawDelta = if (scrollDelta == null) {
                    0f
                } else {
                    // Prefer the requested axis unless the other axis moved further
                    when (axis) {
                        WheelScrollAxis.Horizontal -> {
                            if (kotlin.math.abs(scrollDelta.x) > kotlin.math.abs(scrollDelta.y)) {
                                scrollDelta.x
                            } else {
                                scrollDelta.y
                            }
                        }

                        WheelScrollAxis.Vertical -> {
                            if (kotlin.math.abs(scrollDelta.y) > kotlin.math.abs(scrollDelta.x)) {
                                scrollDelta.y
                            } else {
                                scrollDelta.x
                            }
                        }
                    }
                }

                val movedByRawDelta = dispatchRawDelta(rawDelta * 72f)
                // dispatchRawDelta runs even for a zero delta. A nonzero delta is consumed if the
                // callback reports movement, or always with consumeAtEdge; otherwise a stop at an
                // edge leaves the event for other handlers.
                if (rawDelta != 0f && (consumeAtEdge || movedByRawDelta != 0f)) {
                    event.changes.forEach { change -> change.consume() }
                }
            }
        }
    }
}

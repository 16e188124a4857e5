/*
 * Turns mouse and touch pointer input into drag, zoom and drag-end calls on a GestureCallbacks
 * object. A mouse handler maps middle-button presses to a drag and wheel scrolls to zoom steps
 * around the pointer, consuming the events it handles. A touch handler runs two coroutines side by
 * side. One tracks each gesture to count pointers and follow the drag pointer in a shared
 * GestureData. The other runs detectTransformGestures and reads that data to choose between a
 * single-pointer drag and a multi-pointer zoom.
 */
package com.ixlatia.txgj.cropper.core.utils

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isTertiaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.pow

internal fun Modifier.onGestures(callbacks: GestureCallbacks): Modifier = composed {
    // The remembered handlers are keyed on this state object, not on the callbacks, so they keep
    // running across recompositions while still calling the latest callbacks.
    val callbacksState = rememberUpdatedState(callbacks)
    val currentCallbacks by callbacksState
    val mouseHandler = remember(callbacksState) {
        PointerInputEventHandler {
            // This flag pairs each onDragStart with exactly one onDragEnd, and the finally block
            // ends the drag if the handler is cancelled mid-drag.
            var dragging = false
            try {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        val change = event.changes.firstOrNull() ?: continue
                        // Middle mouse button drags
                        if (event.buttons.isTertiaryPressed && change.pressed) {
                            if (!dragging) {
                                currentCallbacks.onDragStart(change.position, true)
                                dragging = true
                            }
                            currentCallbacks.onDrag(change.position)
                            event.changes.forEach { it.consume() }
                            // Skipping ahead means an event handled as a middle-button drag is
                            // never also read as a wheel zoom.
                            continue
                        }
                        // The first event without the middle button pressed, such as its release,
                        // ends the middle drag.
                        if (dragging) {
                            currentCallbacks.onDragEnd()
                            dragging = false
                        }
                        // Mouse wheel zooms around the pointer
                        if (event.type == PointerEventType.Scroll && !change.isConsumed) {
                            val scrollY = change.scrollDelta.y
                            if (scrollY == 0f) continue
                            // Scrolling up zooms in. A scrollY of -1 gives 1.12 and +1 gives about
                            // 0.89. The clamp caps one event at 1.12^4, about 1.57.
                            val zoomChange = 1.12f.pow(-scrollY.coerceIn(-4f, 4f))
                            currentCallbacks.onZoom(zoomChange, change.position, Offset.Zero)
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
            } finally {
                if (dragging) currentCallbacks.onDragEnd()
            }
        }
    }
    val touchHandler = remember(callbacksState) {
        PointerInputEventHandler {
            // The tracking coroutine replaces this per gesture, and the transform lambda reads the
            // variable each time, so it always sees the current gesture's data.
            var data = GestureData()
            coroutineScope {
                launch {
                    // A second pointer switches to zoom and ends any drag first. Zoom stays on
                    // until all pointers lift, because zoomActive only resets with a new
                    // GestureData. A drag starts only with one pointer, from the first down
                    // position, with panOnly set by Alt.
                    detectTransformGestures(panZoomLock = true) { centroid, pan, zoom, _ ->
                        if (data.pointerCount > 1 && !data.zoomActive) {
                            if (data.dragActive) currentCallbacks.onDragEnd()
                            data.dragActive = false
                            data.zoomActive = true
                        } else if (!data.dragActive && !data.zoomActive && data.pointerCount == 1) {
                            currentCallbacks.onDragStart(data.initialPosition, data.panOnly)
                            data.dragActive = true
                        }
                        if (data.dragActive) {
                            // The drag reports the tracked pointer's absolute position, not the
                            // detector's pan delta.
                            currentCallbacks.onDrag(data.currentPosition)
                        } else if (data.zoomActive && data.pointerCount > 1) {
                            currentCallbacks.onZoom(zoom, centroid, pan)
                        }
                    }
                }
                launch {
                    // Tracks pointer count and drag position for the transform detector
                    awaitEachGesture {
                        data = GestureData()
                        // Downs already consumed by other handlers still start tracking.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        data.dragPointerId = down.id
                        data.initialPosition = down.position
                        data.pointerCount = 1
                        data.panOnly = currentEvent.keyboardModifiers.isAltPressed
                        do {
                            // The Initial pass sees changes before the transform detector consumes
                            // them, so the pointer count stays accurate.
                            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                            var dragPointer: PointerInputChange? = null
                            for (change in event.changes) {
                                if (change.changedToDownIgnoreConsumed()) data.pointerCount++
                                else if (change.changedToUpIgnoreConsumed()) data.pointerCount--
                                if (change.id == data.dragPointerId) dragPointer = change
                            }
                            // If the drag pointer has lifted, tracking moves to any pointer still
                            // pressed.
                            if (dragPointer == null) dragPointer = event.changes.firstOrNull { it.pressed }
                            dragPointer?.let {
                                data.currentPosition = it.position
                                data.dragPointerId = it.id
                            }
                        } while (data.pointerCount > 0)
                        // detectTransformGestures has no end callback, so the drag is ended here
                        // once every pointer is up.
                        if (data.dragActive) currentCallbacks.onDragEnd()
                    }
                }
            }
        }
    }
    pointerInput(Unit, mouseHandler).pointerInput(Unit, touchHandler)
}

package com.ixlatia.txgj.pc

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.awt.MouseInfo
import kotlin.math.roundToInt

// Restores a maximized window once the pointer has been dragged far enough, then keeps the
// window under the pointer at the same relative grab position.
private suspend fun AwaitPointerEventScope.restoreMaximizedWindowOnDragGesture(
    onRestore: () -> Unit,
    restoredWindowWidth: () -> Int,
    onMoveWindow: (Int, Int) -> Unit
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPosition = down.position
    // Clamped so a grab near an edge lands within 12–88% of the restored width.
    val grabXRatio = (startPosition.x / size.width).coerceIn(0.12f, 0.88f)
    val grabYPx = startPosition.y.roundToInt().coerceIn(0, size.height)
    var didRestore = false
    var restoredGrabXPx = 0

    while (true) {
        val event = awaitPointerEvent()
        // Stops when the tracked pointer is gone or released.
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return

        val currentScreenPosition = MouseInfo.getPointerInfo()?.location ?: continue

        if (!didRestore) {
            val movedDistance = (change.position - startPosition).getDistance()
            // Movement under 6 px counts as a click, leaving the window maximized.
            if (movedDistance < 6f) {
                continue
            }
            onRestore()
            // E.g. width 1000 at ratio 0.3 gives a 300 px offset.
            restoredGrabXPx = (restoredWindowWidth().coerceAtLeast(1) * grabXRatio).roundToInt()
            didRestore = true
        }

        onMoveWindow(
            currentScreenPosition.x - restoredGrabXPx,
            currentScreenPosition.y - grabYPx
        )
        change.consume()
    }
}

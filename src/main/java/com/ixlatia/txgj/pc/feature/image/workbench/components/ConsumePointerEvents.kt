/*
 * Pointer-input helper that marks every pointer change consumed, so nothing beneath reacts to it.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    while (true) {
        // The Initial pass runs before descendants see the event, and the loop ends only when the
        // coroutine is cancelled.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        event.changes.forEach { change -> change.consume() }
    }
}

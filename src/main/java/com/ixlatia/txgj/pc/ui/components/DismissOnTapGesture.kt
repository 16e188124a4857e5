/*
 * Reads one gesture in the Initial pass and consumes every change, so inner handlers never get it.
 * Once all pointers are up after a press, it requests dismissal if enabled.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.dismissOnTap(
    dismissEnabled: Boolean,
    onDismissRequest: () -> Unit,
) {
    // Without this flag, an event with no pointer pressed would end the gesture and dismiss even
    // though no press was ever seen.
    var sawPressed = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.changes.any { it.pressed }) sawPressed = true
        event.changes.forEach { it.consume() }
        if (event.changes.all { !it.pressed }) {
            if (sawPressed && dismissEnabled) onDismissRequest()
            return
        }
    }
}

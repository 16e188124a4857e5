/*
 * Runs an endless pointer loop that turns presses and drags over a bitmap into picked colours.
 * Each event's first change is mapped through the layout size and viewport scale to a colour. The
 * hover flag tracks whether a colour was found. While the primary button is held, each result
 * updates the local states and the session.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import java.awt.image.BufferedImage

private suspend fun AwaitPointerEventScope.trackImageColorPicker(
    viewportScale: Float,
    state: PresetImageFeatureSession,
    pointerOverImage: MutableState<Boolean>,
    bitmap: MutableState<BufferedImage>,
    pickedColor: MutableState<ImageColorPickerPickedColor>,
    hasPickedPosition: MutableState<Boolean>,
) {
    while (true) {
        // Initial pass so the picker sees events before child handlers.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Exit) {
            pointerOverImage.value = false
            continue
        }
        // Events with no changes are skipped, and with several pointers only the first one is
        // sampled.
        val change = event.changes.firstOrNull() ?: continue
        val picked = pickImageColorAt(
            change.position,
            size,
            viewportScale,
            bitmap.value,
        )
        pointerOverImage.value = picked != null
        if (picked != null &&
            event.buttons.isPrimaryPressed &&
            (event.type == PointerEventType.Press || event.type == PointerEventType.Move)
        ) {
            pickedColor.value = picked
            hasPickedPosition.value = true
            state.updateImageColorPickerResult(picked)
            // Consuming during the Initial pass marks the change as handled before child handlers
            // see it.
            change.consume()
        }
    }
}

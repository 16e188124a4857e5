/*
 * Reacts to focus changes on the field that records a key chord for one shortcut action. It copies
 * the focus into captureFocused and captureInput, and ends the capture through stopCapture when
 * focus goes from focused to unfocused.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.Key

// Tracks focus of the capture field; losing focus while recording ends the capture.
internal class CaptureFocusHandler(
    private val action: EditorShortcutAction,
    private val captureInput: EditorCanvasInput,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureFocused: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
) : (FocusState) -> Unit {
    override fun invoke(focus: FocusState) {
        // Focus events for actions that are not the current capture target return here, so they
        // never touch the shared focus state.
        if (capturing.value != action) return

        // The previous value is read before it is overwritten, because only a real loss of focus
        // should stop the capture, not an event that arrives already unfocused.
        val wasFocused = captureFocused.value
        captureFocused.value = focus.isFocused
        // Canvas focus is withheld while a save is in progress, even if the field itself holds
        // focus.
        captureInput.setCanvasFocused(
            focus.isFocused &&
                capturing.value == action &&
                !saving.value
        )
        if (
            wasFocused &&
            !focus.isFocused &&
            capturing.value == action
        ) {
            stopCapture(
                captureInput = captureInput,
                capturing = capturing,
                captureFocused = captureFocused,
                captureChord = captureChord,
                captureKey = captureKey,
                captureError = captureError,
            )
        }
    }
}

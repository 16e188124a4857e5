/*
 * Handles key events for the shortcut dialog and acts only on Escape key-down. A non-null
 * capturing target routes to stopCapture; otherwise the event goes to dismiss with the full set of
 * state.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Escape cancels an active capture; with no capture running it closes the dialog.
internal class EscapeKeyHandler(
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureInput: EditorCanvasInput,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up events and every other key return false, so the event keeps propagating.
        // Requiring KeyDown means one press acts once, not again on release.
        return if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            // For example, pressing Escape while recording a chord only stops the capture; a
            // second press, now with capturing null, dismisses.
            if (capturing.value != null) {
                stopCapture(captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
            } else {
                dismiss(onDismiss, saving, captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
            }
            // Escape is reported as consumed in both branches.
            true
        } else {
            false
        }
    }
}

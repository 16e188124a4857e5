/*
 * Handles key events for one action's shortcut-recording field: a key press becomes a pending
 * chord, and releasing that same key commits it. It acts only while capturing names this action,
 * the field has focus and no save is running; otherwise it returns false so the event is left to
 * other handlers. The pending chord and its triggering key live in shared state. KeyDown records
 * them, and the matching KeyUp writes the draft through updateBinding and ends capture through
 * stopCapture.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class KeyCaptureHandler(
    private val action: EditorShortcutAction,
    private val shortcuts: EditorShortcuts,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureFocused: MutableState<Boolean>,
    private val saving: MutableState<Boolean>,
    private val captureKey: MutableState<Key?>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    private val saveError: MutableState<String?>,
    private val captureInput: EditorCanvasInput,
    private val captureError: MutableState<String?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (capturing.value == action && captureFocused.value && !saving.value) {
            // Consume AWT KEY_TYPED events while capturing
            if (event.awtEventOrNull?.id == 400) return true
            // Commits on release of the key that produced the chord rather than on press, so
            // updateBinding and stopCapture run once per recorded chord.
            if (event.type == KeyEventType.KeyUp && event.key == captureKey.value) {
                captureChord.value.takeIf { it != null }?.let { chord ->
                    updateBinding(
                        draft = draft,
                        shortcuts = shortcuts,
                        saveError = saveError,
                        action = action,
                        chord = chord,
                    )
                }
                stopCapture(
                    captureInput = captureInput,
                    capturing = capturing,
                    captureFocused = captureFocused,
                    captureChord = captureChord,
                    captureKey = captureKey,
                    captureError = captureError,
                )
                return true
            }
            // Releases of other keys return false, so they pass through unhandled.
            if (event.type != KeyEventType.KeyDown) return false
            // Escape cancels without touching the draft, and it is checked before the
            // pending-chord guard, so it still works while a chord waits for its key to be
            // released.
            if (event.key == Key.Escape) {
                stopCapture(
                    captureInput = captureInput,
                    capturing = capturing,
                    captureFocused = captureFocused,
                    captureChord = captureChord,
                    captureKey = captureKey,
                    captureError = captureError,
                )
                return true
            }
            // Once a chord is pending, further presses are swallowed until its key is released, so
            // the first accepted chord wins.
            if (captureKey.value != null) return true
            // A plain Tab is left unhandled so focus can still leave the field, while Tab with
            // Ctrl, Meta or Alt goes on to be captured.
            if (event.key == Key.Tab && !event.isCtrlPressed && !event.isMetaPressed && !event.isAltPressed) return false

            // A null chord from capture means the key is rejected. A non-null chord clears the
            // error and records both the chord and the key whose release will commit it.
            val chord = shortcuts.capture(event)
            if (chord == null) {
                // A lone modifier press yields no chord and sets no error, so holding Ctrl before
                // the main key stays silent; any other rejected key shows the error text.
                if (event.key !in shortcutModifierKeys) {
                    captureError.value = "此按键为固定交互或不可用，请选择其他组合键。"
                }
            } else {
                captureError.value = null
                captureChord.value = chord
                captureKey.value = event.key
            }
            return true
        }
        return false
    }
}

/*
 * Callback that starts recording a new shortcut for one action, first ending any current capture
 * and clearing both error messages.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key

private class RestartCaptureAction(
    private val action: EditorShortcutAction,
    private val captureInput: EditorCanvasInput,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
    private val saveError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        stopCapture(
            captureInput = captureInput,
            capturing = capturing,
            captureFocused = captureFocused,
            captureChord = captureChord,
            captureKey = captureKey,
            captureError = captureError,
        )
        // Cleared after stopCapture, so anything it leaves in captureError is wiped before the new
        // session starts.
        captureError.value = null
        saveError.value = null
        // Setting capturing last makes this action's KeyCaptureHandler start accepting keys, but
        // only once its field also has focus and no save is running.
        capturing.value = action
    }
}

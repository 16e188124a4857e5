/*
 * Runs stopCapture on the shared capture state when a Compose DisposableEffect is disposed, but
 * only if this row was recording and its action is still the capture target.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key

internal class CaptureDisposer(
    private val recording: Boolean,
    private val action: EditorShortcutAction,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureInput: EditorCanvasInput,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Two checks are needed because recording is the value fixed when the effect was created,
        // while capturing.value is read at dispose time. If another action took over the capture
        // in between, that capture is left running.
        if (recording && capturing.value == action) {
            stopCapture(captureInput, capturing, captureFocused, captureChord, captureKey, captureError)
        }
    }
}

/*
 * Wraps the dismiss helper as an object of type () -> Unit, so it can be passed wherever a
 * no-argument callback is expected. It forwards the dialog callback, the saving flag and every
 * piece of capture state.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key

internal class DismissAction(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val captureInput: EditorCanvasInput,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their values, so dismiss works on whatever
     * capture and saving state exists when it is called.
     */
    override fun invoke() {
        dismiss(
            onDismiss = onDismiss,
            saving = saving,
            captureInput = captureInput,
            capturing = capturing,
            captureFocused = captureFocused,
            captureChord = captureChord,
            captureKey = captureKey,
            captureError = captureError,
        )
    }
}

/*
 * Menu callback that clears one action's shortcut. It closes the menu, passes all capture state to
 * stopCapture, then writes a null chord for the action into the draft through updateBinding,
 * handing along saveError.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key

private class ResetBindingAction(
    private val action: EditorShortcutAction,
    private val menuOpen: MutableState<Boolean>,
    private val captureInput: EditorCanvasInput,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
    private val draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    private val shortcuts: EditorShortcuts,
    private val saveError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
        stopCapture(
            captureInput = captureInput,
            capturing = capturing,
            captureFocused = captureFocused,
            captureChord = captureChord,
            captureKey = captureKey,
            captureError = captureError,
        )
        // Called after stopCapture, so capture state is reset before the draft entry for this
        // action is set to a null chord.
        updateBinding(
            draft = draft,
            shortcuts = shortcuts,
            saveError = saveError,
            action = action,
            chord = null,
        )
    }
}

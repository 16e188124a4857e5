/*
 * Packages the save helper as a () -> Unit callback. It forwards the shortcut store, a coroutine
 * scope, the draft map from action to chord, the saving and error states, all capture state, and
 * the onApplied and onDismiss callbacks.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import kotlinx.coroutines.CoroutineScope

/**
 * The draft map's value type allows null, so an action can map to no chord while still being
 * present as a key.
 */
internal class SaveAction(
    private val shortcuts: EditorShortcuts,
    private val scope: CoroutineScope,
    private val saving: MutableState<Boolean>,
    private val capturing: MutableState<EditorShortcutAction?>,
    private val draft: MutableState<Map<EditorShortcutAction, EditorKeyChord?>>,
    private val saveError: MutableState<String?>,
    private val captureInput: EditorCanvasInput,
    private val captureFocused: MutableState<Boolean>,
    private val captureChord: MutableState<EditorKeyChord?>,
    private val captureKey: MutableState<Key?>,
    private val captureError: MutableState<String?>,
    private val onApplied: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * Named arguments keep the thirteen values matched to save's parameters. Several share the
     * same MutableState types, so a positional mix-up would still compile.
     */
    override fun invoke() {
        save(
            shortcuts = shortcuts,
            scope = scope,
            saving = saving,
            capturing = capturing,
            draft = draft,
            saveError = saveError,
            captureInput = captureInput,
            captureFocused = captureFocused,
            captureChord = captureChord,
            captureKey = captureKey,
            captureError = captureError,
            onApplied = onApplied,
            onDismiss = onDismiss,
        )
    }
}

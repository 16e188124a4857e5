/*
 * Handles key-down events for an editor whose hex text field is held in hex. Escape dismisses, and
 * Enter or numpad Enter confirms through confirmEditorForeground. Both act only while no
 * input-method composition is active in that field. It returns true for the keys it acts on and
 * false for all others.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorForegroundKeyHandler(
    private val onDismiss: () -> Unit,
    private val hex: MutableState<TextFieldValue>,
    private val validity: SnapshotStateMap<String, Boolean>,
    private val background: Boolean,
    private val tools: EditorToolState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean = when {
        // Only key-down events act, so key-up and other event types come back unhandled.
        event.type != KeyEventType.KeyDown -> false
        // A non-null composition means an input method is still composing text in the hex field,
        // so Escape is left unhandled for it.
        event.key == Key.Escape && hex.value.composition == null -> {
            onDismiss()
            true
        }
        (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
            hex.value.composition == null &&
            !event.isCtrlPressed &&
            !event.isMetaPressed &&
            !event.isAltPressed -> {
            // Enter held with Ctrl, Meta or Alt falls through to the else branch and is not
            // treated as confirm.
            confirmEditorForeground(validity, background, tools, onDismiss, hex)
            true
        }
        else -> false
    }
}

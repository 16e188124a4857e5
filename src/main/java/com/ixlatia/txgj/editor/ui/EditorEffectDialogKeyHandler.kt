/*
 * Effect dialog key handler that treats an Escape key-down as a request to dismiss and ignores
 * that request while busy.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class EditorEffectDialogKeyHandler(
    private val busy: Boolean,
    private val onDismiss: () -> Unit,
) : ((KeyEvent) -> Boolean) {
    override fun invoke(event: KeyEvent): Boolean {
        val isEscape = event.type == KeyEventType.KeyDown && event.key == Key.Escape
        if (isEscape && !busy) onDismiss()
        // Escape key-down is reported as consumed even while busy; other keys and Escape key-up
        // return false.
        return isEscape
    }
}

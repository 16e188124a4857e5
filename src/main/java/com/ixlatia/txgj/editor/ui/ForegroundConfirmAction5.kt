/*
 * Holds the confirmEditorForeground arguments so the same confirm step that Enter performs can run
 * from a () -> Unit slot.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.text.input.TextFieldValue

private class ForegroundConfirmAction5(
    private val validity: SnapshotStateMap<String, Boolean>,
    private val background: Boolean,
    private val tools: EditorToolState,
    private val onDismiss: () -> Unit,
    private val hex: MutableState<TextFieldValue>,
) : () -> Unit {
    /**
     * The references kept here point at live state, so a call uses the hex text and validity
     * present at call time.
     */
    override fun invoke() = confirmEditorForeground(validity, background, tools, onDismiss, hex)
}

/*
 * Packs the rename-confirm inputs into one function object; each invoke hands the captured values
 * unchanged to confirmRename.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

// Confirms the pending layer rename from the rename dialog.
internal class ConfirmRenameAction(
    private val snapshot: EditorSnapshot,
    private val busy: Boolean,
    private val layer: EditorLayer,
    private val execute: (EditorCommand) -> Unit,
    private val renaming: MutableState<EditorLayer?>,
    private val name: MutableState<String>,
    private val restoreListFocus: MutableState<Boolean>,
    private val notifyRenameDialog: State<(Boolean) -> Unit>,
) : () -> Unit {
    /**
     * Busy and snapshot stay fixed after construction, while the state holders are shared, so each
     * call sees their current contents.
     */
    override fun invoke() = confirmRename(snapshot, busy, layer, execute, renaming, name, restoreListFocus, notifyRenameDialog)

}

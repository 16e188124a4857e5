/*
 * Packs the three dismiss inputs into a function object whose invoke passes them to dismissRename.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorLayer

// Closes the rename dialog without applying the new name.
internal class DismissRenameAction(
    private val renaming: MutableState<EditorLayer?>,
    private val restoreListFocus: MutableState<Boolean>,
    private val notifyRenameDialog: State<(Boolean) -> Unit>,
) : () -> Unit {
    /**
     * Shared holders, so each call reads current values.
     */
    override fun invoke() = dismissRename(renaming, restoreListFocus, notifyRenameDialog)

}

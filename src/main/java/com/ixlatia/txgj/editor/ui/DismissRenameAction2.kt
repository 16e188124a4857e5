/*
 * Same wrapper as DismissRenameAction, typed as kotlin.Function0<Unit>, which equals () -> Unit.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorLayer

internal class DismissRenameAction2(
    private val renaming: MutableState<EditorLayer?>,
    private val restoreListFocus: MutableState<Boolean>,
    private val notifyRenameDialog: State<(Boolean) -> Unit>,
) : kotlin.Function0<Unit> {
    /**
     * Forwards the captured holders to dismissRename on every call.
     */
    override fun invoke() = dismissRename(renaming, restoreListFocus, notifyRenameDialog)

}

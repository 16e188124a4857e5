/*
 * Same wrapper as ConfirmRenameAction, written against kotlin.Function0<Unit>, which is the type
 * () -> Unit names, so either can serve the same callers.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

internal class ConfirmRenameAction2(
    private val snapshot: EditorSnapshot,
    private val busy: Boolean,
    private val layer: EditorLayer,
    private val execute: (EditorCommand) -> Unit,
    private val renaming: MutableState<EditorLayer?>,
    private val name: MutableState<String>,
    private val restoreListFocus: MutableState<Boolean>,
    private val notifyRenameDialog: State<(Boolean) -> Unit>,
) : kotlin.Function0<Unit> {
    /**
     * Each call forwards the same eight captured values, in confirmRename's parameter order.
     */
    override fun invoke() = confirmRename(snapshot, busy, layer, execute, renaming, name, restoreListFocus, notifyRenameDialog)

}

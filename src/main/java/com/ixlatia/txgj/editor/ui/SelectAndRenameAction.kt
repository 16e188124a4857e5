/*
 * Click handler that selects the layer and, when allowed, opens inline renaming by storing the
 * layer in shared state.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/** 选中并(非锁定且支持时)进入重命名。 */
internal class SelectAndRenameAction(
    private val layerLocked: Boolean,
    private val snapshot: EditorSnapshot,
    private val layer: EditorLayer,
    private val listFocus: FocusRequester,
    private val selected: Boolean,
    private val execute: (EditorCommand) -> Unit,
    private val renaming: MutableState<EditorLayer?>,
) : () -> Unit {
    override fun invoke() {
        selectLayer(listFocus, selected, snapshot, execute, layer)
        // Locked layers, or snapshots without rename_layer, get selection only.
        if (!layerLocked && snapshot.supports("rename_layer")) renaming.value = layer
    }
}

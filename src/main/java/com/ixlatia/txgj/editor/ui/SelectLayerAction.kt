/*
 * Plain selection handler that forwards its captured focus requester, selection flag, snapshot,
 * executor and layer to selectLayer.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.focus.FocusRequester
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/** 选中该图层。 */
internal class SelectLayerAction(
    private val listFocus: FocusRequester,
    private val selected: Boolean,
    private val snapshot: EditorSnapshot,
    private val execute: (EditorCommand) -> Unit,
    private val layer: EditorLayer,
) : () -> Unit {
    override fun invoke() {
        // The arguments reach selectLayer in a different order from the constructor.
        selectLayer(listFocus, selected, snapshot, execute, layer)
    }
}

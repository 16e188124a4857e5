/*
 * Private tap handler that only selects: it passes its captured focus requester, selection flag,
 * snapshot, executor and layer to selectLayer.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.focus.FocusRequester
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/** 纯选中,不触发编辑动作。 */
private class SelectLayerTapAction(
    private val listFocus: FocusRequester,
    private val selected: Boolean,
    private val snapshot: EditorSnapshot,
    private val execute: (EditorCommand) -> Unit,
    private val layer: EditorLayer,
) : () -> Unit {
    override fun invoke() {
        // Selection alone; rename and text editing stay untouched.
        selectLayer(listFocus, selected, snapshot, execute, layer)
    }
}

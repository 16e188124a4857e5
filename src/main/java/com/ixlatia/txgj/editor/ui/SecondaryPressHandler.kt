/*
 * Pointer handler for a layer row that selects the layer and records its id as the row whose
 * context menu is open.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isSecondaryPressed
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/**
 * 右键("选中 + 打开菜单")。仅当按下的是次键时触发,忽略其他按键。
 */
internal class SecondaryPressHandler(
    private val busy: Boolean,
    private val layer: EditorLayer,
    private val listFocus: FocusRequester,
    private val selected: Boolean,
    private val snapshot: EditorSnapshot,
    private val execute: (EditorCommand) -> Unit,
    private val menuLayer: MutableState<String?>,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {
    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        // buttons gives the buttons held during this event, so any event arriving while the
        // secondary button is down passes, not just the press; busy blocks every event.
        if (!busy && event.buttons.isSecondaryPressed) {
            selectLayer(listFocus, selected, snapshot, execute, layer)
            // menuLayer holds a single id, so opening another row's menu replaces it; selection
            // has already run.
            menuLayer.value = layer.id
        }
    }
}

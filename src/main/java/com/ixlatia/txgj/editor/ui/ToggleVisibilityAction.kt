/*
 * Toggles a layer's visibility by sending a setVisible command through execute.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer

/** 显示 / 隐藏:切换图层可见性。 */
internal class ToggleVisibilityAction(
    private val execute: (EditorCommand) -> Unit,
    private val layer: EditorLayer,
) : () -> Unit {
    override fun invoke() {
        // The new value is the negation of the captured layer.visible.
        execute(EditorCommands.setVisible(layer.id, !layer.visible))
    }
}

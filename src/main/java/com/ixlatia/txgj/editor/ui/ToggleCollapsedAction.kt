/*
 * Flips one layer's membership in the shared collapsed-id set, held only in UI state.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import com.ixlatia.txgj.editor.EditorLayer

/** 折叠 / 展开:切换本 UI 的折叠状态(不经由编辑命令)。 */
internal class ToggleCollapsedAction(
    private val layer: EditorLayer,
    private val collapsed: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned each time, so observers of the state see the change.
        collapsed.value =
            if (collapsed.value.contains(layer.id)) collapsed.value - layer.id
            else collapsed.value + layer.id
    }
}

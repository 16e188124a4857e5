/*
 * Click handler that always runs selectLayer first and then picks one follow-up: hand a text layer
 * to the host's text-editing callback, or open inline renaming by storing the layer in shared
 * renaming state.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/**
 * "重命名/编辑文字":先选中该图层,然后
 *   - text 图层 + host onEditText + 支持 set_text → 进入正文编辑(不再重命名);
 *   - 否则支持 rename_layer 时进入重命名。
 * 锁定的图层只选中。
 */
internal class EditTextOrRenameAction(
    private val layerLocked: Boolean,
    private val layer: EditorLayer,
    private val onEditText: ((EditorLayer) -> Unit)?,
    private val snapshot: EditorSnapshot,
    private val listFocus: FocusRequester,
    private val selected: Boolean,
    private val execute: (EditorCommand) -> Unit,
    private val renaming: MutableState<EditorLayer?>,
) : () -> Unit {
    override fun invoke() {
        selectLayer(listFocus, selected, snapshot, execute, layer)
        // All four conditions must hold; a non-text layer, a missing callback or an unsupported
        // set_text falls to the rename branch instead, so a text layer can still be renamed there.
        if (!layerLocked && layer.text != null && onEditText != null && snapshot.supports("set_text")) {
            // 文字图层:交给宿主注入的回调编辑正文,不再触发重命名。
            onEditText.invoke(layer)
        } else if (!layerLocked && snapshot.supports("rename_layer")) {
            // A locked layer fails both branches and ends up only selected.
            renaming.value = layer
        }
    }
}

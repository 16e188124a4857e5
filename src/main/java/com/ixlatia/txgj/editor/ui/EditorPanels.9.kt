package com.ixlatia.txgj.editor.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.Title
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorCommands
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/**
 * Any unknown type is shown as a pixel layer.
 */
fun layerTypeName(type: String): String = when (type) {
    "text" -> "文字"; "vector" -> "形状"; "group" -> "图层组"; "adjustment" -> "调整图层"; "smartObject" -> "智能对象"; else -> "像素图层"
}

private fun layerIcon(type: String): ImageVector = when (type) {
    "text" -> Icons.Outlined.Title
    "vector" -> Icons.Outlined.CropSquare
    "group" -> Icons.Outlined.Folder
    "adjustment" -> Icons.Outlined.Tune
    "smartObject" -> Icons.Outlined.Layers
    else -> Icons.Outlined.Image
}

private fun selectLayer(listFocus: FocusRequester, selected: Boolean, snapshot: EditorSnapshot, execute: (EditorCommand) -> Unit, layer: EditorLayer) {
    listFocus.requestFocus()
    // Focus always returns to the list, but the select command is sent only for a layer that is
    // not already selected.
    if (!selected && snapshot.supports("select_layer")) execute(EditorCommands.selectLayer(layer.id))
}

private fun confirmRename(snapshot: EditorSnapshot, busy: Boolean, layer: EditorLayer, execute: (EditorCommand) -> Unit, renaming: MutableState<EditorLayer?>, name: MutableState<String>, restoreListFocus: MutableState<Boolean>, notifyRenameDialog: State<(Boolean) -> Unit>) {
    // Look the layer up again in the current snapshot, so the lock and old-name checks use its
    // live state rather than the passed-in copy.
    val current = snapshot.layers.firstOrNull { it.id == layer.id }
    // A blank name leaves the dialog open. A rename for a layer that is no longer the one being
    // renamed does nothing.
    if (
        !busy &&
        renaming.value?.id == layer.id &&
        current != null &&
        !editorLayerLocked(snapshot, current) &&
        snapshot.supports("rename_layer") &&
        name.value.isNotBlank()
    ) {
        val nextName = name.value.trim()
        dismissRename(renaming, restoreListFocus, notifyRenameDialog)
        // The dialog has already closed, so a name that matches the current one after trimming
        // just dismisses it with no command.
        if (nextName != current.name) {
            execute(EditorCommands.renameLayer(layer.id, nextName))
        }
    }
}

private fun dismissRename(renaming: MutableState<EditorLayer?>, restoreListFocus: MutableState<Boolean>, notifyRenameDialog: State<(Boolean) -> Unit>) {
    renaming.value = null
    restoreListFocus.value = true
    notifyRenameDialog.value(false)
}

// Locked layers only block operations that change them.
private fun allowed(busy: Boolean, snapshot: EditorSnapshot, locked: Boolean, operation: String, mutates: Boolean = true): Boolean =
    !busy && snapshot.supports(operation) && (!mutates || !locked)

// Walks up the parent chain of candidate; seen guards against cyclic parent links.
private fun isDescendant(layer: EditorLayer, snapshot: EditorSnapshot, candidate: EditorLayer): Boolean {
    var parent = candidate.parentId
    val seen = linkedSetOf<String>()
    while (parent != null && seen.add(parent)) {
        if (parent == layer.id) return true
        // A parent id with no matching layer ends the walk as not a descendant.
        parent = snapshot.layers.firstOrNull { it.id == parent }?.parentId
    }
    return false
}

// Adds children top-most first and skips the contents of collapsed layers.
private fun appendEditorLayerRows(children: Map<String, List<EditorLayer>>, visited: MutableSet<String>, rows: MutableList<Pair<EditorLayer, Int>>, collapsed: Set<String>, parentId: String, depth: Int) {
    (children[parentId] ?: emptyList()).asReversed().forEach { layer ->
        if (visited.add(layer.id)) {
            rows += layer to depth
            if (layer.id !in collapsed) appendEditorLayerRows(children, visited, rows, collapsed, layer.id, depth + 1)
        }
    }
}

private fun updateColor(tools: EditorToolState, rgb: Color, red: Float, green: Float, blue: Float) {
    // Only the RGB channels change; alpha is kept from rgb.
    tools.colorHex = canonicalEditorColor(Color(red = red, green = green, blue = blue, alpha = rgb.alpha))
}

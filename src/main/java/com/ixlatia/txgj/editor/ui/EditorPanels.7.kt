package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

// Ancestor lookup, lock checks and the grouping of layers into indented display rows.
private fun editorAncestors(snapshot: EditorSnapshot, layer: EditorLayer): List<EditorLayer> {
    val byId = snapshot.layers.associateBy { it.id }
    // Seeded with the layer's own id so a cycle back to it never lists it as its own ancestor.
    val seen = mutableSetOf(layer.id)
    val result = mutableListOf<EditorLayer>()
    var current = layer.parentId?.let(byId::get)
    // Walk up the parent chain; the seen set stops on cycles.
    while (current != null && seen.add(current.id)) {
        result.add(current)
        current = current.parentId?.let(byId::get)
    }
    return result
}

/**
 * Ancestors run nearest first, so lastOrNull picks the locked ancestor closest to the root.
 */
private fun editorLockedAncestor(snapshot: EditorSnapshot, layer: EditorLayer): EditorLayer? =
    editorAncestors(snapshot, layer).lastOrNull(EditorLayer::locked)

internal fun editorLayerLocked(snapshot: EditorSnapshot, layer: EditorLayer): Boolean =
    layer.locked || editorLockedAncestor(snapshot, layer) != null

private fun editorLayerRows(
    layers: List<EditorLayer>,
    collapsed: Set<String>
): List<Pair<EditorLayer, Int>> {
    val children = layers.groupBy(EditorLayer::parentId)
    val rows = mutableListOf<Pair<EditorLayer, Int>>()
    val visited = linkedSetOf<String>()
    // Starts from layers whose parentId is null, at depth 0.
    editorLayerRowsAppend(children, visited, rows, collapsed, null, 0)
    return rows
}

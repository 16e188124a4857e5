/*
 * Keeps the workspace's recorded layer id and mask matching the snapshot, and clears mask painting
 * and the clone source on any change.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

/** 当前图层或蒙版身份变化时重置蒙版绘制与克隆源。 */
internal suspend fun syncActiveLayer(
    workspaceState: EditorWorkspaceState,
    activeLayer: EditorLayer?,
    tools: EditorToolState,
    snapshot: State<EditorSnapshot>,
) {
    // The mask is compared too, so a mask change on the same layer still resets.
    if (workspaceState.activeLayerId == snapshot.value.activeLayerId && workspaceState.activeMask == activeLayer?.mask) return
    workspaceState.activeLayerId = snapshot.value.activeLayerId; workspaceState.activeMask = activeLayer?.mask; tools.paintMask = false; tools.cloneSource = null
}

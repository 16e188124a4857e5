/*
 * When the snapshot's size differs, records it, bumps the fit request and drops the pending crop,
 * its revision and the clone source.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State
import com.ixlatia.txgj.editor.EditorSnapshot

/** 新文档或尺寸变化会重算 fit，并终止依赖旧坐标的裁剪与克隆源选择。 */
internal suspend fun syncWorkspaceSize(
    workspaceState: EditorWorkspaceState,
    tools: EditorToolState,
    snapshot: State<EditorSnapshot>,
) {
    // Either dimension differing on its own is enough.
    if (workspaceState.width != snapshot.value.width || workspaceState.height != snapshot.value.height) {
        workspaceState.width = snapshot.value.width; workspaceState.height = snapshot.value.height; tools.fitRequest++; tools.pendingCrop = null; tools.pendingCropRevision = null; tools.cloneSource = null
    }
}

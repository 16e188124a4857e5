/*
 * Begins the session transform first, then shows the placed image in the workspace.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

/** 进入变换并显示放置的图像。 */
internal suspend fun beginTransformAndShow(session: EditorSession, workspaceState: EditorWorkspaceState) {
    session.beginTransform(); workspaceState.showPlacedImage()
}

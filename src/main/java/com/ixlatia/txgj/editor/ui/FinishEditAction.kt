/*
 * Ends a pending edit by its token: it cancels the edit or confirms it with the given final
 * command, depending on the cancel flag fixed at construction.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorPendingEdit
import com.ixlatia.txgj.editor.EditorSession

internal class FinishEditAction(
    private val cancel: Boolean,
    private val session: EditorSession,
    private val edit: EditorPendingEdit,
    private val finalCommand: EditorCommand,
) {
    suspend operator fun invoke() {
        if (cancel) {
            session.cancelPendingEdit(edit.token)
        } else {
            session.confirmPendingEdit(edit.token, finalCommand)
        }
    }
}

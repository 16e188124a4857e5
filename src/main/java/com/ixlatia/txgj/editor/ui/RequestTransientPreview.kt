/*
 * Function object that forwards each editor command it receives to the session as a transient
 * preview request.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

private class RequestTransientPreview(
    private val session: EditorSession,
) : (EditorCommand) -> Unit {
    override fun invoke(command: EditorCommand) {
        session.requestTransientPreview(command)
    }
}

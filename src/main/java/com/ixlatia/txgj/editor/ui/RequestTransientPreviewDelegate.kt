/*
 * A function object that passes each EditorCommand it receives to the session's
 * requestTransientPreview, without suspending.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

internal class RequestTransientPreviewDelegate(
    private val session: EditorSession
) : (EditorCommand) -> Unit {
    override fun invoke(command: EditorCommand) {
        session.requestTransientPreview(command)
    }
}

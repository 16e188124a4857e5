/*
 * Wraps requestTransientPreview on the held session as a non-suspending function from
 * EditorCommand to Unit.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

internal class RequestTransientPreviewReference(
    private val session: EditorSession
) : (EditorCommand) -> Unit {
    override fun invoke(command: EditorCommand) {
        session.requestTransientPreview(command)
    }
}

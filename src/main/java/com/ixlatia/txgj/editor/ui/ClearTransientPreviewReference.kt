/*
 * Turns clearTransientPreview on the held EditorSession into a plain callable object that takes no
 * arguments.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

internal class ClearTransientPreviewReference(
    private val session: EditorSession
) : () -> Unit {
    override fun invoke() {
        session.clearTransientPreview()
    }
}

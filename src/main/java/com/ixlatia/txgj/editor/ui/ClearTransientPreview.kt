/*
 * Function object that asks the editor session to clear its transient preview.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

private class ClearTransientPreview(
    private val session: EditorSession,
) : () -> Unit {
    override fun invoke() {
        session.clearTransientPreview()
    }
}

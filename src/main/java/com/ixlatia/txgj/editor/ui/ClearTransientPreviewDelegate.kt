/*
 * Wraps an EditorSession as a no-argument function value that clears its transient preview.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

internal class ClearTransientPreviewDelegate(
    private val session: EditorSession
) : () -> Unit {
    override fun invoke() {
        session.clearTransientPreview()
    }
}

/*
 * Exposes the session's tryHitTest as a function that takes docX and docY and returns the
 * resulting EditorHitTestResult.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorHitTestResult
import com.ixlatia.txgj.editor.EditorSession

internal class TryHitTestReference(
    private val session: EditorSession
) : (Float, Float) -> EditorHitTestResult {
    override fun invoke(docX: Float, docY: Float): EditorHitTestResult {
        return session.tryHitTest(docX, docY)
    }
}

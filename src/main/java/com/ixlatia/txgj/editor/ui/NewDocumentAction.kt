/*
 * A suspending action that creates a new document in the session, using the width and height fixed
 * at construction.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

internal class NewDocumentAction(
    private val session: EditorSession,
    private val width: Int,
    private val height: Int
) : suspend () -> Unit {
    override suspend fun invoke() {
        session.newDocument(width, height)
    }
}

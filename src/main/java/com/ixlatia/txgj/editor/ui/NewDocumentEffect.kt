/*
 * When run in a coroutine scope, builds a NewDocumentAction from its stored size and passes it to
 * runEditorOperation.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

import kotlinx.coroutines.CoroutineScope

internal class NewDocumentEffect(
    private val session: EditorSession,
    private val width: Int,
    private val height: Int
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        runEditorOperation(NewDocumentAction(session, width, height))
    }
}

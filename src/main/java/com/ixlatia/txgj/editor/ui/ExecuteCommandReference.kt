/*
 * Adapts EditorSession.execute into a suspending function value, so callers pass a command and
 * suspend until execute returns.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

internal class ExecuteCommandReference(
    private val session: EditorSession
) : suspend (EditorCommand) -> Unit {
    override suspend fun invoke(command: EditorCommand) {
        session.execute(command)
    }
}

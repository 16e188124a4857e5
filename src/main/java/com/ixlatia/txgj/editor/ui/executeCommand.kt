/*
 * Runs the session's execute for one command inside a runEditorOperation call.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

/** 在编辑操作中执行命令。 */
internal suspend fun executeCommand(session: EditorSession, command: EditorCommand) {
    runEditorOperation { session.execute(command) }
}

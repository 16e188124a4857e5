/*
 * Binds a session's execute as a suspending command callback, usable only in this file.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

private fun commandExecutor(session: EditorSession): suspend (EditorCommand) -> Unit = session::execute

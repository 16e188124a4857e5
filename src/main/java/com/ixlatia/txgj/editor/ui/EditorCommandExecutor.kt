/*
 * Binds a session's execute as a suspending command callback for use across the module.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

internal fun commandExecutor(session: EditorSession): suspend (EditorCommand) -> Unit = session::execute

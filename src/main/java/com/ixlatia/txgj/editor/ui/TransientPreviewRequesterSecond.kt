/*
 * Binds a session's requestTransientPreview as a non-suspending command callback usable only in
 * this file.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

private fun transientPreviewRequester(session: EditorSession): (EditorCommand) -> Unit = session::requestTransientPreview

/*
 * Binds a session's requestTransientPreview as a non-suspending command callback for the module.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorSession

internal fun transientPreviewRequester(session: EditorSession): (EditorCommand) -> Unit = session::requestTransientPreview

/*
 * Binds a session's clearTransientPreview as a no-argument callback usable only in this file.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

private fun transientPreviewClearer(session: EditorSession): () -> Unit = session::clearTransientPreview

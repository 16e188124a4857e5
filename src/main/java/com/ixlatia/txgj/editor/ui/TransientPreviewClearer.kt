/*
 * Binds a session's clearTransientPreview as a plain no-argument callback for the module.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorSession

internal fun transientPreviewClearer(session: EditorSession): () -> Unit = session::clearTransientPreview

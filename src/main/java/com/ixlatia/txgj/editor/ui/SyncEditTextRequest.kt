/*
 * Handles a pending edit-text request once, passing the matching snapshot layer, or null when no
 * id matches, to beginText.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State
import com.ixlatia.txgj.editor.EditorLayer
import com.ixlatia.txgj.editor.EditorSnapshot

internal fun syncEditTextRequest(
    tools: EditorToolState,
    snapshot: State<EditorSnapshot>,
    beginText: (EditorLayer?) -> Unit,
) {
    val request = tools.editTextRequest ?: return
    val layer = snapshot.value.layers.firstOrNull { it.id == request }
    beginText(layer)
    tools.editTextRequest = null
}

/*
 * Carries a document to close together with its continue and cancel callbacks.
 */
package com.ixlatia.txgj.pc.feature.editor

internal data class EditorCloseRequest(
    val document: EditorDocument,
    val after: () -> Unit,
    val cancel: () -> Unit,
)

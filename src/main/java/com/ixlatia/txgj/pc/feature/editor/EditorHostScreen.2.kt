package com.ixlatia.txgj.pc.feature.editor

// Another version's close request and confirmation; EditorCloseRequest.kt and EditorConfirmation.kt
// hold the ones the host uses.

private data class EditorCloseRequest(
    val document: EditorDocument,
    val onConfirm: () -> Unit,
    val onCancel: () -> Unit,
    /**
     * 是否显示”保存并关闭”动作。
     */
    val allowSave: Boolean = true
)

private data class EditorConfirmation(
    val title: String,
    val message: String,
    val confirm: String,
    val dismiss: String?,
    val destructive: Boolean,
    val onConfirm: () -> Unit,
    val onDismiss: (() -> Unit)? = null
)

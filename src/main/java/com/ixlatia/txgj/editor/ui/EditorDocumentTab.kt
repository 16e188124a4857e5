package com.ixlatia.txgj.editor.ui

data class EditorDocumentTab(
    val id: String,
    val name: String,
    val dirty: Boolean,
    val tooltip: String?,
    val supportingText: String?,
)

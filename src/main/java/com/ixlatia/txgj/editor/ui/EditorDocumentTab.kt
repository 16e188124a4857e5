/*
 * Immutable value describing one document tab; equality compares all five fields.
 */
package com.ixlatia.txgj.editor.ui

data class EditorDocumentTab(
    val id: String,
    val title: String,
    val dirty: Boolean,
    val detail: String?,
    val directoryLabel: String?,
)

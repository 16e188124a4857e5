/*
 * Bundles a snapshot, document token and composite pixels for extensions.
 */
package com.ixlatia.txgj.editor

data class EditorExtensionContext(
    val snapshot: EditorSnapshot,
    val documentToken: Long,
    val compositePixels: EditorPreview,
    private val selectionPixels: EditorPreview?,
)

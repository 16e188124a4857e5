/*
 * Carries the token, kind, target layer, base revision and flags of an unconfirmed edit.
 */
package com.ixlatia.txgj.editor

data class EditorPendingEdit(
    val token: Long,
    val kind: String,
    val layerId: String?,
    val baseRevision: Long,
    val baseDirty: Boolean,
    val changed: Boolean,
)

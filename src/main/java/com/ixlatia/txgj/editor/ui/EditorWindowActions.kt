/*
 * Bundles window-control labels, a shortcut string, enable flags and the two toggle callbacks as
 * one immutable value.
 */
package com.ixlatia.txgj.editor.ui

data class EditorWindowActions(
    val maximizeLabel: String,
    val fullscreenLabel: String,
    val fullscreenShortcut: String,
    val canToggleMaximize: Boolean,
    val canToggleFullscreen: Boolean,
    val onToggleMaximize: () -> Unit,
    val onToggleFullscreen: () -> Unit,
)

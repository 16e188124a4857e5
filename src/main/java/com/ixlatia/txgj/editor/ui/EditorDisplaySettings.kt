package com.ixlatia.txgj.editor.ui

/**
 * These defaults must match the fallbacks used when a stored field is missing.
 */
data class EditorDisplaySettings(
    val gridSize: EditorGridSize = EditorGridSize.Medium,
    val gridColors: EditorGridColors = EditorGridColors.Light,
    val workspaceBackground: EditorWorkspaceBackground = EditorWorkspaceBackground.Theme,
)

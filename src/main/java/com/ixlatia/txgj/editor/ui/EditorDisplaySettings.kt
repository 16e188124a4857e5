package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.staticCompositionLocalOf

/**
 * These defaults must match the fallbacks used when a stored field is missing.
 */
data class EditorDisplaySettings(
    val gridSize: EditorGridSize = EditorGridSize.Medium,
    val gridColors: EditorGridColors = EditorGridColors.Light,
    val workspaceBackground: EditorWorkspaceBackground = EditorWorkspaceBackground.Theme,
)

/** Display settings of the canvas in use; defaults until the workspace provides the saved ones. */
val LocalEditorDisplaySettings = staticCompositionLocalOf { EditorDisplaySettings() }

package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State

import com.ixlatia.txgj.editor.EditorSnapshot

// Falls back to the hand tool when the open document doesn't support the current tool's operation.
internal fun ensureToolAllowed(tools: EditorToolState, snapshot: State<EditorSnapshot>) { if (snapshot.value.hasDocument && !snapshot.value.hasOperation(tools.tool.operation)) tools.tool = EditorTool.Hand }

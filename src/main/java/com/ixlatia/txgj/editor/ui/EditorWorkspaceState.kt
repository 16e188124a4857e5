/*
 * Holds one editor workspace's tool state, canvas size, active layer and mask choice, plus two
 * Compose state flags for panel visibility.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class EditorWorkspaceState {
    internal val tools = EditorToolState()
    /**
     * Width and height start at -1, which no real canvas dimension can be.
     */
    internal var width = -1
    internal var height = -1
    internal var activeLayerId: String? = null
    internal var activeMask: Boolean? = null
    internal var panelsVisible by mutableStateOf(true)
    internal var propertiesVisible by mutableStateOf(true)
    /**
     * Switches to Move with transform controls shown; incrementing the focus counter gives it a
     * new value on every call, even when the tool is already Move.
     */
    fun showPlacedImage() { tools.tool = EditorTool.Move; tools.showTransformControls = true; tools.focusCanvasRequest++ }
}

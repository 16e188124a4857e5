/*
 * Packages a restoreNumbers call as a () -> Unit function object. The editor state it needs is
 * fixed at construction: tools, crop mode, displayed rectangle, snapshot, and the width and height
 * text and dirty holders.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.ixlatia.txgj.editor.EditorSnapshot

internal class RestoreNumbersAction2(
    private val tools: EditorToolState,
    private val mode: EditorCropMode,
    private val displayed: Rect,
    private val snapshot: EditorSnapshot,
    private val widthText: MutableState<String>,
    private val heightText: MutableState<String>,
    private val widthDirty: MutableState<Boolean>,
    private val heightDirty: MutableState<Boolean>
): () -> Unit {
    override fun invoke() {
        // The dirty holders map to the widthTouched and heightTouched parameters. Because the
        // holders are shared references, repeated invocations act on the caller's current state
        // rather than on copies.
        restoreNumbers(
            tools = tools,
            mode = mode,
            displayed = displayed,
            snapshot = snapshot,
            widthText = widthText,
            heightText = heightText,
            widthTouched = widthDirty,
            heightTouched = heightDirty
        )
    }
}

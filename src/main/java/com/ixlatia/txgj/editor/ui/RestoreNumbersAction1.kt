/*
 * Wraps a restoreNumbers call as a no-argument function object, so it can be handed to any place
 * expecting a () -> Unit callback. It captures the tool state, the crop mode, the displayed
 * rectangle, the snapshot, and the width and height text and dirty holders.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import com.ixlatia.txgj.editor.EditorSnapshot

internal class RestoreNumbersAction1(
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
        // The dirty flags go in as widthTouched and heightTouched. Each invocation passes the same
        // captured MutableState holders, so any writes restoreNumbers makes reach their owner.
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

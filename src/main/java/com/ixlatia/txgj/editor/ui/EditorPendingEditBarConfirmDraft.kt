/*
 * Captures a pending edit bar's busy flag, its x, y, width and height entries, the target layer
 * and the confirm callback. This turns confirmation into a no-argument function that passes them
 * on to confirmDraft.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorCommand
import com.ixlatia.txgj.editor.EditorLayer

internal class EditorPendingEditBarConfirmDraft(
    private val busy: Boolean,
    private val x: PendingEditNumber,
    private val y: PendingEditNumber,
    private val width: PendingEditNumber,
    private val height: PendingEditNumber,
    private val onConfirm: (EditorCommand) -> Unit,
    private val layer: EditorLayer,
) : () -> Unit {
    /**
     * busy is the flag as it was at construction, not a live read.
     */
    override fun invoke() {
        confirmDraft(
            busy,
            x,
            y,
            width,
            height,
            onConfirm,
            layer,
        )
    }
}

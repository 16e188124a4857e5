/*
 * Wraps the adjustment dialog's cancel action as a function object, forwarding the captured busy
 * flag, submission and both callbacks to editorAdjustmentDialogCancel.
 */
package com.ixlatia.txgj.editor.ui

internal class EditorAdjustmentDialogCancel(
    private val busy: Boolean,
    private val submission: EditorEffectSubmission,
    private val onClearPreview: () -> Unit,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() = editorAdjustmentDialogCancel(
        busy = busy,
        submission = submission,
        onClearPreview = onClearPreview,
        onDismiss = onDismiss,
    )
}

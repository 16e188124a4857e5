/*
 * Function object that resets the submission's error through clearError.
 */
package com.ixlatia.txgj.editor.ui

internal class EditorFilterDialogClearError(
    private val submission: EditorEffectSubmission,
) : () -> Unit {
    override fun invoke() = submission.clearError()
}

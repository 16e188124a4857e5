package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

// Reports the rename dialog as closed when the effect leaves composition.
class NotifyRenameDialogDisposable(
    private val notifyRenameDialog: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the current callback from State at dispose time, not at creation.
     */
    override fun dispose() = notifyRenameDialog.value.invoke(false)

}

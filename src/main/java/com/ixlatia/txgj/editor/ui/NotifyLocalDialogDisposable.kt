/*
 * On disposal, passes false to the callback held in the state, read at that moment rather than at
 * construction.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class NotifyLocalDialogDisposable(
    private val notifyLocalDialog: State<(Boolean) -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        notifyLocalDialog.value(false)
    }
}

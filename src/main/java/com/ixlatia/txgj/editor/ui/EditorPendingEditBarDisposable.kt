/*
 * Serves as a DisposableEffect result that, on disposal, reports null to onConfirmActionChanged,
 * clearing the registered confirm action.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EditorPendingEditBarDisposable(
    private val onConfirmActionChanged: ((() -> Unit)?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onConfirmActionChanged(null)
    }
}

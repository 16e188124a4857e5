/*
 * Dispose result that invokes the clear callback once the filter panel's effect is disposed.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class EditorFilterPanelDispose(
    private val clearCallback: State<() -> Unit>,
) : DisposableEffectResult {
    override fun dispose() {
        // The State is read here, so whichever callback is current at disposal runs.
        clearCallback.value.invoke()
    }
}

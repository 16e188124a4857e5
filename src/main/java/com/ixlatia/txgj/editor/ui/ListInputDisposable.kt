package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

// Releases the layer list input handler when the effect leaves composition.
class ListInputDisposable(private val listInput: EditorCanvasInput) : DisposableEffectResult {
    /**
     * Also runs when the effect's keys change, not only on leaving composition.
     */
    override fun dispose() = listInput.dispose()
}

/*
 * Hands a Compose DisposableEffect a result that disposes the canvas input when the effect leaves.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

class EditorCanvasInputDisposable(private val input: EditorCanvasInput) : DisposableEffectResult {
    override fun dispose() {
        input.dispose()
    }
}

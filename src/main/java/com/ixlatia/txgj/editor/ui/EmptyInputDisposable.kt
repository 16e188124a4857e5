/*
 * Compose disposal hook that disposes the wrapped canvas input when its effect leaves composition.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

internal class EmptyInputDisposable(private val emptyInput: EditorCanvasInput) : DisposableEffectResult {
    override fun dispose() { emptyInput.dispose() }
}

/*
 * On disposal, clears canvas focus on the picker's EditorCanvasInput and then disposes it,
 * releasing any layer it still holds.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PickerInputDisposeEffect(private val pickerInput: EditorCanvasInput) : DisposableEffectResult {
    override fun dispose() {
        pickerInput.setCanvasFocused(false)
        pickerInput.dispose()
    }
}

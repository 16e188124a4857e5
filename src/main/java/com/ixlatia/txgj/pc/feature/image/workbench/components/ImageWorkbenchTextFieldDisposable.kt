/*
 * Cleanup result for a Compose DisposableEffect: on dispose it reports the field as losing focus,
 * so a field removed while focused does not leave the shared input count raised.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class ImageWorkbenchTextFieldDisposable(
    private val inputFocusState: ImageWorkbenchInputFocusState?,
    private val focused: MutableState<Boolean>,
) : DisposableEffectResult {

    override fun dispose() {
        if (inputFocusState != null) {
            inputFocusState.updateFocus(focused.value, false)
        }
    }
}

/*
 * Wraps a cleanup lambda as a DisposableEffectResult, calling it on dispose.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult

class OnDisposeEffect(
    private val unregister: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        unregister()
    }
}

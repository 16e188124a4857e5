/*
 * On disposal, reports that token lost focus. The State is read at that moment, so the latest
 * context receives the call.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

internal class ShortcutFocusDisposeEffect(private val token: Any, private val latestContext: State<EditorNonTextShortcutContext>) : DisposableEffectResult {
    override fun dispose() = latestContext.value.onFocusChanged(token, false)
}

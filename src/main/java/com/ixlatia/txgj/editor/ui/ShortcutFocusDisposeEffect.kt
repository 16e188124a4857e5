package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

private class ShortcutFocusDisposeEffect(private val token: Any, private val latestContext: State<EditorShortcutContext>) : DisposableEffectResult {
    /**
     * Reads the context at dispose time, so the latest one receives the focus-lost call.
     */
    override fun dispose() = latestContext.value.onFocusChanged(token, false)
}

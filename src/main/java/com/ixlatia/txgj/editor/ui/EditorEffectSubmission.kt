/*
 * Holds a command callback and Compose-observable flags, so the UI recomposes whenever the
 * applying state or the error message changes.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixlatia.txgj.editor.EditorCommand

/**
 * 将指令桥接结果统一落到 UI 可观察状态。
 */
internal class EditorEffectSubmission {
    /**
     * Defaults to a no-op, so commands submitted before a handler is assigned are silently
     * dropped.
     */
    var submit: (EditorCommand) -> Unit = {}
    var applying by mutableStateOf(false)

    /**
     * Null means no error to show.
     */
    var error by mutableStateOf<String?>(null)

    fun clearError() {
        error = null
    }
}

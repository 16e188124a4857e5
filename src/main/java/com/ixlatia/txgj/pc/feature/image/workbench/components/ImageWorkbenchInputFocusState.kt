/*
 * Counts how many text inputs and how many inspector fields hold focus, in Compose int state, so
 * readers recompose when a count crosses zero. Callers report each change as a previous/next pair,
 * and only real transitions move a count.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/** 以計數追蹤輸入框與檢查器的焦點狀態。 */
class ImageWorkbenchInputFocusState {
    private var focusedInputCount by mutableIntStateOf(0)
    private var focusedInspectorCount by mutableIntStateOf(0)

    val hasFocusedInput: Boolean
        get() = focusedInputCount > 0

    val hasFocusedInspector: Boolean
        get() = focusedInspectorCount > 0

    fun updateFocus(previousFocused: Boolean, nextFocused: Boolean) {
        if (previousFocused == nextFocused) return
        // Clamped at zero, so an unmatched loss (count 0, true to false) leaves 0 rather than -1.
        focusedInputCount = (focusedInputCount + if (nextFocused) 1 else -1).coerceAtLeast(0)
    }

    fun updateInspectorFocus(previousFocused: Boolean, nextFocused: Boolean) {
        if (previousFocused == nextFocused) return
        focusedInspectorCount = (focusedInspectorCount + if (nextFocused) 1 else -1).coerceAtLeast(0)
    }
}

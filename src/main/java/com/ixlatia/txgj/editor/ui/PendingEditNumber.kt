/*
 * Backs a numeric text field: text holds raw input, parsed gives the trimmed integer only inside
 * range, else null, and dirty marks user edits not yet synced or acknowledged.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class PendingEditNumber(initial: Int, val range: IntRange) {
    var text by mutableStateOf(initial.toString()); private set
    var focused by mutableStateOf(false)
    var dirty by mutableStateOf(false); private set
    val parsed get() = text.trim().toIntOrNull()?.takeIf { it in range }
    fun edit(value: String) { text = value; dirty = true }
    fun sync(value: Int) { text = value.toString(); dirty = false }
    /**
     * While focused, text is left alone so the value being typed is not overwritten.
     */
    fun acknowledge(value: Int) { dirty = false; if (!focused) text = value.toString() }
}

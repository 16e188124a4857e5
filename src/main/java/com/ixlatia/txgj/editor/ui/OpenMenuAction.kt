/*
 * A no-argument callback that opens a menu by setting the shared open flag to true.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState

private class OpenMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = true
    }
}

/*
 * A no-argument callback that closes a menu by setting the shared open flag to false.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState

private class CloseMenuAction(
    private val menuOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuOpen.value = false
    }
}

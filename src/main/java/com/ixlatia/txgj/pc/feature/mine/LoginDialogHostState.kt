/*
 * Holds the login dialog's visibility and launch origin as Compose snapshot state that only its
 * own methods can write.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

class LoginDialogHostState {
    var visible by mutableStateOf(false)
        private set

    var launchOrigin by mutableStateOf<Offset?>(null)
        private set

    fun show(origin: Offset? = null) {
        launchOrigin = origin
        visible = true
    }

    /**
     * This leaves launchOrigin in place; the host clears it after the hide delay.
     */
    fun dismiss() {
        visible = false
    }

    internal fun clearLaunchOrigin() {
        launchOrigin = null
    }
}

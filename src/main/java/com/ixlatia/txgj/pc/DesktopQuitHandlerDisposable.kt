/*
 * Removes the AWT desktop quit handler when a Compose disposable effect ends, but only if quit
 * handling is supported and a Desktop was supplied.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.DisposableEffectResult
import java.awt.Desktop

class DesktopQuitHandlerDisposable(
    private val supportsQuit: Boolean,
    private val desktop: Desktop?
) : DisposableEffectResult {
    override fun dispose() {
        if (supportsQuit) {
            desktop?.setQuitHandler(null)
        }
    }
}

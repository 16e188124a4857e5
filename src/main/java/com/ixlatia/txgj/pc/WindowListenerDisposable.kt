/*
 * Ends a Compose disposable effect for a frame window: dispose detaches the given component
 * listener from the AWT window, then passes the preferences, window state, last floating size and
 * placement before fullscreen to persistWindowState.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import java.awt.event.ComponentListener

class WindowListenerDisposable(
    private val scope: FrameWindowScope,
    private val listener: ComponentListener,
    private val appPreferences: AppPreferences,
    private val windowState: WindowState,
    private val lastFloatingWindowSize: MutableState<androidx.compose.ui.unit.DpSize?>,
    private val placementBeforeFullscreen: MutableState<androidx.compose.ui.window.WindowPlacement?>
) : DisposableEffectResult {
    override fun dispose() {
        // The listener is removed first, so it receives no further window component events while
        // the state is being written.
        scope.window.removeComponentListener(listener)
        com.ixlatia.txgj.pc.persistWindowState(
            appPreferences = appPreferences,
            windowState = windowState,
            lastFloatingWindowSize = lastFloatingWindowSize,
            placementBeforeFullscreen = placementBeforeFullscreen
        )
    }
}

package com.ixlatia.txgj.pc

import androidx.compose.ui.window.application
import com.ixlatia.txgj.pc.foundation.platform.DesktopStartupTrace
import com.ixlatia.txgj.pc.foundation.platform.MacAppStoreBridge

fun main() {
    // Runs before the first trace mark and before any Compose window is created.
    MacAppStoreBridge.prepareRuntime()
    DesktopStartupTrace.mark("main")
    launchApplication()
}

private fun launchApplication() {
    application {
        DesktopApp()
    }
}

/*
 * Suspends until the Compose window state shows floating placement at the given size, checking
 * every 16 ms until this holds or the coroutine is cancelled.
 */
package com.ixlatia.txgj.pc

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Dimension
import kotlinx.coroutines.delay

internal suspend fun keepFloatingSize(floatingSize: Dimension, windowState: WindowState) {
    // Pixels map to dp one-to-one, so an 800×600 Dimension is compared with 800.dp×600.dp.
    val restoredSize = DpSize(floatingSize.width.dp, floatingSize.height.dp)
    while (windowState.size != restoredSize || windowState.placement != WindowPlacement.Floating) {
        delay(16)
    }
}

/*
 * Suspends, checking every 16 ms, until the window state's size equals the screen bounds' width
 * and height read as dp.
 */
package com.ixlatia.txgj.pc

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowState
import java.awt.Rectangle
import kotlinx.coroutines.delay

internal suspend fun waitForScreenSize(screenBounds: Rectangle, windowState: WindowState) {
    val screenSize = DpSize(screenBounds.width.dp, screenBounds.height.dp)
    while (windowState.size != screenSize) {
        delay(16)
    }
}

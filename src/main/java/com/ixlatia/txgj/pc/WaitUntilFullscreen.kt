/*
 * Suspends, polling the window's placement every 16 ms, until it becomes Fullscreen; there is no
 * timeout.
 */
package com.ixlatia.txgj.pc

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.delay

/**
 * 等待窗口进入全屏模式
 * 轮询窗口 placement 直到变为 Fullscreen
 */
internal suspend fun waitUntilFullscreen(window: FrameWindowScope) {
    while (window.window.placement != WindowPlacement.Fullscreen) {
        delay(16)
    }
}

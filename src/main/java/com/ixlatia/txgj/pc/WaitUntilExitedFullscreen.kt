package com.ixlatia.txgj.pc

import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import kotlinx.coroutines.delay

/**
 * 等待窗口退出全屏模式（placement 不再为 Fullscreen）
 * 轮询窗口 placement 直到不再是 Fullscreen
 * @return 退出全屏后返回 true
 */
internal suspend fun waitUntilExitedFullscreen(window: FrameWindowScope): Boolean {
    while (window.window.placement == WindowPlacement.Fullscreen) {
        delay(16)
    }
    // Always true; it returns at once if the window was not fullscreen on entry.
    return true
}

/*
 * Restores a window's saved placement at startup. It sets a minimum size, then either centres the
 * window, maximizes it over the last floating size, or restores that floating size. Finally, it
 * stores the window's current size as the floating size unless the window is maximized.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.ixlatia.txgj.pc.foundation.preferences.AppWindowStatePreference
import java.awt.Dimension
import java.awt.Frame

internal fun applySavedWindowState(
    window: FrameWindowScope,
    savedWindowState: AppWindowStatePreference?,
    windowState: WindowState,
    lastFloatingWindowSize: MutableState<Dimension>,
) {
    window.window.minimumSize = Dimension(620, 560)
    // With no saved state, the window keeps its current size and is centred on screen.
    if (savedWindowState == null) {
        window.window.extendedState = Frame.NORMAL
        window.window.setLocationRelativeTo(null)
    } else if (savedWindowState.maximized) {
        // 确保非全屏状态下窗口大小为上次记录的值
        window.window.size = lastFloatingWindowSize.value
        // 最大化到当前屏幕
        window.window.extendedState = Frame.MAXIMIZED_BOTH
        // 更新 Compose 状态
        windowState.placement = WindowPlacement.Maximized
    } else {
        // 设置正常窗口模式并恢复浮动大小
        window.window.extendedState = Frame.NORMAL
        window.window.size = lastFloatingWindowSize.value
        window.window.setLocationRelativeTo(null)
    }
    // 仅在普通窗口模式下记录大小
    if (window.window.width > 0 && window.window.height > 0) {
        // Because the mask needs both bits set, a window maximized in only one direction still has
        // its size recorded.
        val isWindowMaximized = (window.window.extendedState and Frame.MAXIMIZED_BOTH) ==
            Frame.MAXIMIZED_BOTH
        if (!isWindowMaximized) {
            // 记录当前浮动大小
            lastFloatingWindowSize.value = Dimension(window.window.width, window.window.height)
        }
    }
}

/*
 * Switches the window between fullscreen and floating while keeping the AWT window and the Compose
 * WindowState in step. Entering fullscreen first saves the placement, bounds and last floating
 * size, stretches the window over its monitor, then sets Fullscreen. Leaving fullscreen puts those
 * saved values back. Each change waits up to 3 seconds for the new state to show through
 * snapshotFlow, and some changes also wait two frames. The transition flag stays raised for the
 * whole switch so WindowSizeListener does not record sizes during it.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 切换当前窗口的全屏状态。
 */
suspend fun FrameWindowScope.toggleFullscreen(
    windowState: WindowState,
    fullscreenRequestToken: MutableState<Long>,
    fullscreenTransitionInProgress: MutableState<Boolean>,
    boundsBeforeFullscreen: MutableState<java.awt.Rectangle?>,
    floatingSizeBeforeFullscreen: MutableState<java.awt.Dimension?>,
    lastFloatingWindowSize: MutableState<java.awt.Dimension>,
    placementBeforeFullscreen: MutableState<WindowPlacement>
) {
    // A zero token counts as no pending request, so the window is left alone and the transition
    // flag is never touched.
    if (fullscreenRequestToken.value == 0L) return

    // The flag is raised before any change, and the finally block clears it on every exit,
    // including cancellation.
    fullscreenTransitionInProgress.value = true
    try {
        // 判断当前窗口是否全屏
        val isFullscreen = windowState.placement == WindowPlacement.Fullscreen

        // The direction is chosen from windowState.placement, not from the AWT window's own
        // placement.
        if (isFullscreen) {
            // 全屏转浮动窗口
            // 先将 window 切换到浮动模式
            window.placement = WindowPlacement.Floating
            // 等待全屏退出动画/状态切换完成
            val exited = withTimeoutOrNull(3_000) {
                // If the window has not reported Floating within 3 seconds, exited is false and
                // nothing saved is restored.
                snapshotFlow { window.placement }.first { it == WindowPlacement.Floating }
                true
            } ?: false

            if (exited) {
                // 额外保证 windowState 也更新为 Floating
                windowState.placement = WindowPlacement.Floating
                // 恢复到全屏前记录的 bounds（如果有）
                boundsBeforeFullscreen.value?.let { previousBounds ->
                    window.bounds = previousBounds
                    // The position follows the restored bounds, with the pixel x and y used
                    // directly as dp.
                    windowState.position =
                        WindowPosition(previousBounds.x.dp, previousBounds.y.dp)
                }
                // 恢复到全屏前的窗口大小；没有记录则回退到上次浮动窗尺寸
                val targetSize = floatingSizeBeforeFullscreen.value ?: lastFloatingWindowSize.value
                // Example: if no size was saved before fullscreen and the last floating size is
                // 1280x800, then 1280x800 is used and stored again as a fresh copy.
                lastFloatingWindowSize.value = java.awt.Dimension(targetSize)
                windowState.size = androidx.compose.ui.unit.DpSize(
                    targetSize.width.dp,
                    targetSize.height.dp
                )
                // The size is set on both the Compose state and the AWT window.
                window.size = targetSize
                // 等待 size 变化生效
                withTimeoutOrNull(3_000) {
                    // If this wait times out, the code carries on and restores the placement
                    // anyway.
                    snapshotFlow { windowState.size }.first {
                        it.width == targetSize.width.dp && it.height == targetSize.height.dp
                    }
                }
                // 再等两帧
                androidx.compose.runtime.withFrameNanos { }
                androidx.compose.runtime.withFrameNanos { }
                // This puts back the placement saved on entry, for example Maximized.
                windowState.placement = placementBeforeFullscreen.value
            }
        } else {
            // 浮动窗口转全屏
            // 记录全屏前的状态
            placementBeforeFullscreen.value = windowState.placement
            // These are copies, so later changes to the window do not alter the saved values.
            boundsBeforeFullscreen.value = java.awt.Rectangle(window.bounds)
            floatingSizeBeforeFullscreen.value = java.awt.Dimension(lastFloatingWindowSize.value)
            // The bounds of the monitor that currently holds the window are read before the window
            // is moved.
            val monitorBounds = window.graphicsConfiguration.bounds
            windowState.placement = WindowPlacement.Floating
            window.placement = WindowPlacement.Floating

            // 先按目标显示器把窗口铺满
            window.bounds = monitorBounds
            // Example: on a 1920x1080 monitor this waits for 1920.dp x 1080.dp, and after 3
            // seconds it goes on regardless.
            withTimeoutOrNull(3_000) {
                snapshotFlow { windowState.size }
                    .first {
                        it.width == monitorBounds.width.dp &&
                            it.height == monitorBounds.height.dp
                    }
            }

            // 等两帧后再切全屏
            androidx.compose.runtime.withFrameNanos { }
            androidx.compose.runtime.withFrameNanos { }
            windowState.placement = WindowPlacement.Fullscreen

            withTimeoutOrNull(3_000) {
                // The wait's result is discarded; it only delays clearing the flag until
                // Fullscreen is reported or 3 seconds pass.
                snapshotFlow { window.placement }.first { it == WindowPlacement.Fullscreen }
                Unit
            }
        }
    } finally {
        fullscreenTransitionInProgress.value = false
    }
}

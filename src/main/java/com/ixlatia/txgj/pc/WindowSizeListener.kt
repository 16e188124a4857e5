/*
 * Saves the window's size as the last floating size each time it is resized, but only while it is
 * plainly floating. FullscreenToggle uses that size when entering and leaving fullscreen, and it
 * blocks recording while a switch is in progress.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import java.awt.Dimension
import java.awt.Frame
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * 跟踪浮动窗口尺寸变化。
 */
class WindowSizeListener(
    private val thisWindow: FrameWindowScope,
    private val windowState: WindowState,
    private val fullscreenTransitionInProgress: MutableState<Boolean>,
    private val lastFloatingWindowSize: MutableState<Dimension>
) : ComponentAdapter() {
    override fun componentResized(e: ComponentEvent) {
        // The window counts as maximized only when both the horizontal and vertical bits are set.
        val isWindowMaximized = ((thisWindow.window.extendedState) and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH
        if (
            !fullscreenTransitionInProgress.value &&
            windowState.placement == WindowPlacement.Floating &&
            thisWindow.window.placement == WindowPlacement.Floating &&
            !isWindowMaximized &&
            !windowState.isMinimized &&
            thisWindow.window.width > 0 &&
            thisWindow.window.height > 0
        ) {
            // A new Dimension is stored on each resize, and zero sizes are skipped.
            lastFloatingWindowSize.value = Dimension(
                thisWindow.window.width,
                thisWindow.window.height
            )
        }
    }
}

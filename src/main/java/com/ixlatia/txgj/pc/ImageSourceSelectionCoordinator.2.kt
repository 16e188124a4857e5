package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun rememberImageSourceSelectionCoordinator(
    shellCoordinator: AppShellCoordinator,
    overlayState: AppOverlayState,
    messageHostState: AppMessageHostState,
    coroutineScope: CoroutineScope,
): ImageSourceSelectionCoordinator {
    // Keyed on all four arguments, so a change to any of them builds a new coordinator and drops
    // any state held by the old one.
    return remember(
        shellCoordinator,
        overlayState,
        messageHostState,
        coroutineScope,
    ) {
        ImageSourceSelectionCoordinator(
            shellCoordinator,
            overlayState,
            messageHostState,
            coroutineScope,
        )
    }
}

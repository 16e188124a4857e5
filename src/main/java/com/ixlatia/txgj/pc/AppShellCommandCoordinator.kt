package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun rememberAppShellCommandCoordinator(
    shellCoordinator: AppShellCoordinator,
    messageHostState: AppMessageHostState,
    coroutineScope: CoroutineScope
): AppShellCommandCoordinator {
    // Has no keys, so the same update coordinator survives changes to the other inputs.
    val updateCoordinator = remember { PlatformUpdateCoordinator() }
    // Builds a new command coordinator whenever any of these inputs changes.
    return remember(shellCoordinator, updateCoordinator, messageHostState, coroutineScope) {
        AppShellCommandCoordinator(
            shellCoordinator = shellCoordinator,
            updateCoordinator = updateCoordinator,
            messageHostState = messageHostState,
            coroutineScope = coroutineScope
        )
    }
}

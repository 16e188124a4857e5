/*
 * Gives composables one AppShellCoordinator that lasts across recompositions.
 */
@file:JvmName("AppShellStateKt")

package com.ixlatia.txgj.pc.appshell

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixlatia.txgj.pc.core.network.VersionInfo

@Composable
internal fun rememberAppShellCoordinator(
    initialForcedUpdate: VersionInfo? = null,
): AppShellCoordinator {
    // remember has no keys here, so only the first composition's initialForcedUpdate reaches the
    // coordinator and later values are ignored.
    return remember { AppShellCoordinator(initialForcedUpdate) }
}

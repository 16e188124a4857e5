/*
 * Captures the shell coordinator, coroutine scope, dependencies and command coordinator when it is
 * built, so a plain no-argument callback can start the update check; each call passes all four to
 * checkForUpdates.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

import kotlinx.coroutines.CoroutineScope

internal class VersionUpdateCheckAction(
    private val shellCoordinator: AppShellCoordinator,
    private val scope: CoroutineScope,
    private val dependencies: AppDependencies,
    private val commandCoordinator: AppShellCommandCoordinator
) : () -> Unit {

    override fun invoke() {
        checkForUpdates(
            shellCoordinator,
            scope,
            dependencies,
            commandCoordinator
        )
    }
}

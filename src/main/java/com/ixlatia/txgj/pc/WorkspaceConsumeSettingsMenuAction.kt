/*
 * Forwards to the coordinator's consumePendingSettingsMenu through a no-argument callback that
 * holds no state of its own.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceConsumeSettingsMenuAction(
    private val coordinator: AppShellCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.consumePendingSettingsMenu()
    }
}

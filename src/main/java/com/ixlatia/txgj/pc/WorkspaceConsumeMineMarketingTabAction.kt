/*
 * Forwards to the coordinator's consumePendingMineMarketingTab through a no-argument callback that
 * holds no state of its own.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceConsumeMineMarketingTabAction(
    private val coordinator: AppShellCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.consumePendingMineMarketingTab()
    }
}

/*
 * Reports the workbench busy flag to the coordinator through a one-argument Boolean callback.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceUpdateBusyAction(
    private val coordinator: AppShellCoordinator
) : (Boolean) -> Unit {

    override fun invoke(busy: Boolean) {
        coordinator.updateWorkbenchBusy(busy)
    }
}

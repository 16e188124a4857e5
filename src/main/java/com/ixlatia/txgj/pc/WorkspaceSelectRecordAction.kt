/*
 * Forwards a record id, or null, to the coordinator's selectRecord as a one-argument callback.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceSelectRecordAction(
    private val coordinator: AppShellCoordinator
) : (Long?) -> Unit {

    override fun invoke(recordId: Long?) {
        coordinator.selectRecord(recordId)
    }
}

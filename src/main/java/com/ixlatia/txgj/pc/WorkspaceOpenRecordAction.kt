/*
 * Wraps opening a record by its Long id as a one-argument callback.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator

internal class WorkspaceOpenRecordAction(
    private val coordinator: AppShellCoordinator
) : (Long) -> Unit {

    override fun invoke(recordId: Long) {
        coordinator.openRecord(recordId)
    }
}

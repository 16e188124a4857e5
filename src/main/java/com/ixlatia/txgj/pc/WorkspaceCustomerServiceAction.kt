/*
 * Exposes the command coordinator's customer-service opener as a no-argument workspace callback.
 */
package com.ixlatia.txgj.pc

internal class WorkspaceCustomerServiceAction(
    private val coordinator: AppShellCommandCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.openCustomerService()
    }
}

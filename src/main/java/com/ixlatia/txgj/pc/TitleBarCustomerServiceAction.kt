/*
 * Exposes the command coordinator's customer-service opener as a no-argument callback.
 */
package com.ixlatia.txgj.pc

internal class TitleBarCustomerServiceAction(
    private val coordinator: AppShellCommandCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.openCustomerService()
    }
}

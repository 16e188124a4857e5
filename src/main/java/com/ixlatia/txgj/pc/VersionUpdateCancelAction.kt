/*
 * Exposes cancelling the update download as a no-argument callback.
 */
package com.ixlatia.txgj.pc

internal class VersionUpdateCancelAction(
    private val coordinator: AppShellCommandCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.cancelUpdateDownload()
    }
}

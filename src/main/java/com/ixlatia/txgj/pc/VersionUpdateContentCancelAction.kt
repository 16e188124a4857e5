/*
 * Cancels the update download through the command coordinator when called as a callback.
 */
package com.ixlatia.txgj.pc

internal class VersionUpdateContentCancelAction(
    private val coordinator: AppShellCommandCoordinator
) : () -> Unit {

    override fun invoke() {
        coordinator.cancelUpdateDownload()
    }
}

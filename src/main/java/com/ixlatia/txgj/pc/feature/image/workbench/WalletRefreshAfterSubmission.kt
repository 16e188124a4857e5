/*
 * Refreshes the wallet through the coordinator's score service after a cloud submission; run
 * throws IllegalStateException if the guard holds no authenticated session lease.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal class WalletRefreshAfterSubmission(
    private val coordinator: ImageWorkbenchProcessingCoordinator,
    private val sessionGuard: ImageWorkbenchSessionGuard,
) {
    suspend fun run() {
        coordinator.scoreService.refreshWalletAfterCloudSubmission(
            sessionLease = checkNotNull(sessionGuard.authenticatedSessionLease),
        )
    }
}

/*
 * Runs a launched cancellation action, then always calls releaseOperation.
 */
package com.ixlatia.txgj.pc.core.session

internal suspend fun AccountCancellationService.runLaunchedOperation(
    action: suspend () -> Unit
) {
    try {
        action()
    } finally {
        // Because this sits in finally, it also runs when action throws or is cancelled.
        releaseOperation()
    }
}

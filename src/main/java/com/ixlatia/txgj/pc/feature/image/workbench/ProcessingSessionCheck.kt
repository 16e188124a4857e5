/*
 * Suspending callable that wraps the session guard's ensureCurrent; anything it throws propagates.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal class ProcessingSessionCheck(
    private val sessionGuard: ImageWorkbenchSessionGuard,
) {
    suspend operator fun invoke() {
        sessionGuard.ensureCurrent()
    }
}

/*
 * Suspending callable for restore lookups that just calls the session guard's ensureCurrent.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal class RestoreLookupSessionCheck(
    private val sessionGuard: ImageWorkbenchSessionGuard,
) {
    suspend operator fun invoke() {
        sessionGuard.ensureCurrent()
    }
}

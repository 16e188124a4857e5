/*
 * Suspending callable that only delegates to the session guard's ensureCurrent check.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

internal class ExportResultSessionCheck(
    private val sessionGuard: ImageWorkbenchSessionGuard,
) {
    suspend operator fun invoke() {
        sessionGuard.ensureCurrent()
    }
}

package com.ixlatia.txgj.pc.feature.image.workbench

internal class SessionChangedCheck(
    private val sessionGuard: ImageWorkbenchSessionGuard,
) {
    // An unauthenticated session never counts as changed.
    suspend fun run(): Boolean {
        if (!sessionGuard.isAuthenticated) {
            return false
        }
        // Returns true only for an authenticated session that is no longer current.
        return !sessionGuard.isCurrent()
    }
}

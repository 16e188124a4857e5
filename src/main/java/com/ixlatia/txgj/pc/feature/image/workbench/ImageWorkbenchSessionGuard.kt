/*
 * Captures the service's authenticated session lease when a workbench operation starts, so later
 * checks can tell whether the login has changed since. capture returns null when the displayed
 * session disagrees with the lease, or when there is no lease but a login is required or implied.
 * A guard without a lease is anonymous, owned by user 0, and passes every check.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.SessionState
import java.util.concurrent.CancellationException

internal class ImageWorkbenchSessionGuard private constructor(
    val ownerUserId: Long,
    private val sessionService: SessionService?,
    private val lease: AuthenticatedSessionLease?,
) {
    val isAuthenticated: Boolean
        get() = lease != null

    val authenticatedToken: String?
        get() = lease?.token

    val authenticatedSessionLease: AuthenticatedSessionLease?
        get() = lease

    /**
     * Throws CancellationException when the captured lease is no longer current or no service is
     * held; an anonymous guard returns at once.
     */
    suspend fun ensureCurrent() {
        val capturedLease = lease ?: return
        val service = sessionService
            ?: throw CancellationException("登录状态已变化，请重试")
        if (!service.isAuthenticatedSessionLeaseCurrent(capturedLease)) {
            throw CancellationException("登录状态已变化，请重试")
        }
    }

    /**
     * Non-throwing form of ensureCurrent: true for an anonymous guard, otherwise the service's
     * verdict.
     */
    suspend fun isCurrent(): Boolean {
        val capturedLease = lease ?: return true
        val service = sessionService ?: return false
        return service.isAuthenticatedSessionLeaseCurrent(capturedLease)
    }

    companion object {
        fun capture(
            displayedSession: SessionState,
            sessionService: SessionService,
            requireAuthenticated: Boolean,
        ): ImageWorkbenchSessionGuard? {
            val lease = sessionService.captureAuthenticatedSessionLease()
            if (lease != null) {
                // A logged-in display whose owner or token differs from the lease shows a
                // different session than the service holds, so no guard is made; a logged-out
                // display accepts the lease.
                if (
                    displayedSession.isLoggedIn &&
                    (
                        displayedSession.ownerUserId != lease.ownerUserId ||
                            displayedSession.token != lease.token
                        )
                ) {
                    return null
                }
                return ImageWorkbenchSessionGuard(
                    ownerUserId = lease.ownerUserId,
                    sessionService = sessionService,
                    lease = lease,
                )
            }
            // With no lease, any sign of a session in the display, or a required login, yields
            // null.
            if (
                requireAuthenticated ||
                displayedSession.isLoggedIn ||
                displayedSession.isRestoring ||
                displayedSession.isAccountCancellationBlocked ||
                displayedSession.currentUser != null
            ) {
                return null
            }
            return ImageWorkbenchSessionGuard(
                ownerUserId = 0L,
                sessionService = null,
                lease = null,
            )
        }
    }
}

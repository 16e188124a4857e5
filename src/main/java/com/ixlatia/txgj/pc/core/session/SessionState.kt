/*
 * Derives session status from a user profile and flags: a pending initial restore or a blocked
 * account cancellation hides the token, and requiresValidation then splits token holders into
 * logged in or restoring.
 */
package com.ixlatia.txgj.pc.core.session

data class SessionState(
    val currentUser: UserProfile? = null,
    val isUnauthorized: Boolean = false,
    val requiresValidation: Boolean = false,
    val isAccountCancellationBlocked: Boolean = false,
    val isInitialRestorePending: Boolean = false,
    val isCredentialPersistenceAvailable: Boolean = true
) {
    val hasToken: Boolean
        get() = isInitialRestorePending.not() && isAccountCancellationBlocked.not() &&
            currentUser?.token.isNullOrBlank().not()

    val isLoggedIn: Boolean
        get() = hasToken && requiresValidation.not()

    val isRestoring: Boolean
        get() = isInitialRestorePending || (hasToken && requiresValidation)

    val token: String
        get() = if (isInitialRestorePending || isAccountCancellationBlocked) {
            ""
        } else {
            currentUser?.token.orEmpty()
        }

    /**
     * Falls back to 0 whenever the session is not logged in, such as when a token is still
     * awaiting validation.
     */
    val ownerUserId: Long
        get() = currentUser?.let { user ->
            if (isLoggedIn) user.userId else 0L
        } ?: 0L
}

package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the current login and its stored credentials. Changes run one at a time under
 * operationMutex; every change of user or token moves generation on, so leases and cancellation
 * tickets taken before it stop being current.
 */
class SessionService(
    private val credentialStore: CredentialStore,
    backgroundSession: Boolean = false
) {
    private val operationMutex = Mutex()
    private val stateLock = Any()

    /** With a background session the state stays restore-pending until restore() has run. */
    private val state = MutableStateFlow(SessionState(isInitialRestorePending = backgroundSession))

    @Volatile
    private var generation = 0L

    /** Set while an interrupted account cancellation is recovered; guarded by operationMutex. */
    private var recoveryBarrier: AccountCancellationRecoveryBarrier? = null

    /** While set, logins stay in memory so a partial credential cleanup is not overwritten. */
    private var credentialSavesPaused = false

    fun observeSession(): StateFlow<SessionState> = state.asStateFlow()

    /**
     * Loads the stored credentials. A restored session must be validated by the server before it
     * counts as logged in; one that matches the recovery barrier stays blocked.
     */
    suspend fun restore() = operationMutex.withLock {
        val current = state.value
        // A login made meanwhile, or a session restored earlier, is kept.
        if (current.currentUser != null) {
            publish(current.copy(isInitialRestorePending = false))
            return@withLock
        }
        val stored = try {
            credentialStore.read()
        } catch (error: Exception) {
            publish(current.copy(isInitialRestorePending = false))
            throw error
        }
        publish(
            if (stored == null) {
                current.copy(isInitialRestorePending = false)
            } else {
                val profile = UserProfile(token = stored.token, userId = stored.userId)
                SessionState(
                    currentUser = profile,
                    requiresValidation = true,
                    isAccountCancellationBlocked = recoveryBarrier?.hides(profile) == true,
                    isCredentialPersistenceAvailable = !credentialSavesPaused
                )
            }
        )
    }

    /** Saves a new login, replacing the current session; throws when it cannot be stored. */
    suspend fun saveLogin(profile: UserProfile) = operationMutex.withLock {
        check(!state.value.isAccountCancellationBlocked) { "账号注销处理中，暂不能登录" }
        if (!credentialSavesPaused) {
            credentialStore.save(StoredCredentials(profile.token, profile.userId))
        }
        publish(SessionState(currentUser = profile, isCredentialPersistenceAvailable = !credentialSavesPaused))
    }

    /** Saves the refreshed profile only while the session still holds expectedToken. */
    suspend fun saveLoginIfCurrent(expectedToken: String, profile: UserProfile): Boolean =
        operationMutex.withLock {
            val current = state.value
            if (current.token.isBlank() || current.token != expectedToken) return@withLock false
            val user = current.currentUser
            if (!credentialSavesPaused && (user?.token != profile.token || user.userId != profile.userId)) {
                credentialStore.save(StoredCredentials(profile.token, profile.userId))
            }
            publish(SessionState(currentUser = profile, isCredentialPersistenceAvailable = !credentialSavesPaused))
            true
        }

    /**
     * Ends the session once the store reliably blocks the old credentials from coming back.
     * SessionLogoutException.loggedOut tells whether the session ended despite the failure.
     */
    suspend fun logout(onLoggedOut: () -> Unit = {}) = operationMutex.withLock {
        val cleared = try {
            credentialStore.clear()
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            throw SessionLogoutException(false, "退出登录失败，无法清理本机登录凭据", error)
        }
        if (!cleared.restorationReliablyBlocked) {
            throw SessionLogoutException(false, "退出登录失败，无法阻止旧登录凭据恢复", cleared.cleanupFailure)
        }
        publish(SessionState(isCredentialPersistenceAvailable = !credentialSavesPaused))
        onLoggedOut()
        if (!cleared.fullyCleared) {
            throw SessionLogoutException(true, "已退出登录，但本机登录凭据未能完全清理", cleared.cleanupFailure)
        }
    }

    /** Ends the session the rejected token belongs to; false when the session has moved on. */
    suspend fun markUnauthorized(expectedToken: String, onCleared: () -> Unit): Boolean =
        operationMutex.withLock {
            val token = state.value.token
            if (token.isBlank() || token != expectedToken) return@withLock false
            endUnauthorizedSession(onCleared)
        }

    suspend fun markUnauthorized(expectedSession: AuthenticatedSessionLease, onCleared: () -> Unit): Boolean =
        operationMutex.withLock {
            if (!isAuthenticatedSessionLeaseCurrent(expectedSession)) return@withLock false
            endUnauthorizedSession(onCleared)
        }

    private suspend fun endUnauthorizedSession(onCleared: () -> Unit): Boolean {
        // The rejected token is not kept; a failed removal still ends the session here.
        try {
            credentialStore.clear()
        } catch (error: Exception) {
            error.rethrowIfCancellation()
        }
        publish(SessionState(isUnauthorized = true, isCredentialPersistenceAvailable = !credentialSavesPaused))
        onCleared()
        return true
    }

    fun captureAuthenticatedSessionLease(): AuthenticatedSessionLease? = synchronized(stateLock) {
        val current = state.value
        val user = current.currentUser
        if (!current.isLoggedIn || user == null) null else AuthenticatedSessionLease(user.userId, user.token, generation)
    }

    fun isAuthenticatedSessionLeaseCurrent(lease: AuthenticatedSessionLease): Boolean = synchronized(stateLock) {
        val current = state.value
        lease.sessionGeneration == generation && current.isLoggedIn &&
            current.ownerUserId == lease.ownerUserId && current.token == lease.token
    }

    /** Runs action only while the lease is current, with no session change in between. */
    fun applyIfAuthenticatedSessionLeaseCurrent(lease: AuthenticatedSessionLease, action: () -> Unit): Boolean =
        synchronized(stateLock) {
            if (!isAuthenticatedSessionLeaseCurrent(lease)) return false
            action()
            true
        }

    /**
     * Called before restore() when a cancellation journal is pending or unreadable: a restored
     * session that matches the owner and fingerprint (either may be unknown) stays blocked.
     */
    internal suspend fun prepareAccountCancellationRecovery(
        ownerUserId: Long?,
        tokenFingerprint: String?,
        preservePartialCredentialCleanup: Boolean
    ) = operationMutex.withLock {
        recoveryBarrier = AccountCancellationRecoveryBarrier(ownerUserId, tokenFingerprint, hideMatchingRestoredSession = true)
        credentialSavesPaused = preservePartialCredentialCleanup
        publish(state.value.copy(isCredentialPersistenceAvailable = !credentialSavesPaused))
    }

    /**
     * Without an owner, only a logged-in session can be cancelled. With one, the restored session
     * of that owner is taken even while it awaits validation or is blocked.
     */
    internal suspend fun beginAccountCancellation(ownerUserId: Long? = null): AccountCancellationTicket? =
        operationMutex.withLock {
            val current = state.value
            val user = current.currentUser ?: return@withLock null
            val eligible = if (ownerUserId == null) {
                current.isLoggedIn
            } else {
                !current.isInitialRestorePending && user.userId == ownerUserId && user.token.isNotBlank()
            }
            if (!eligible) return@withLock null
            AccountCancellationTicket(user.userId, user.token, generation, current.requiresValidation)
        }

    internal suspend fun blockAccountCancellationSession(ticket: AccountCancellationTicket): Boolean =
        operationMutex.withLock {
            if (!ticket.isCurrent()) return@withLock false
            publish(state.value.copy(isAccountCancellationBlocked = true))
            true
        }

    /** After the server confirmed, the session stays blocked and its credentials stop restoring. */
    internal suspend fun confirmAccountCancellation(ticket: AccountCancellationTicket): AccountCancellationSessionBlock =
        operationMutex.withLock {
            if (!ticket.isCurrent()) return@withLock AccountCancellationSessionBlock(matched = false)
            AccountCancellationSessionBlock(matched = true, credentialBlockFailure = blockCredentialRestore())
        }

    internal suspend fun resumeConfirmedAccountCleanup(
        ownerUserId: Long,
        tokenFingerprint: String
    ): AccountCancellationSessionBlock = operationMutex.withLock {
        val user = state.value.currentUser
        if (user != null && !user.matches(ownerUserId, tokenFingerprint)) {
            return@withLock AccountCancellationSessionBlock(
                matched = false,
                credentialWasReplacedByAnotherSession = storedCredentialsBelongElsewhere(ownerUserId, tokenFingerprint)
            )
        }
        if (user != null) publish(state.value.copy(isAccountCancellationBlocked = true))
        AccountCancellationSessionBlock(matched = true, credentialBlockFailure = blockCredentialRestore())
    }

    /** Throws until the stored credentials are fully removed, so the cleanup step is retried. */
    internal suspend fun clearCancelledAccountCredentials(ownerUserId: Long, tokenFingerprint: String) =
        operationMutex.withLock {
            val user = state.value.currentUser
            // Credentials saved by another account's session are left alone.
            if (user != null && !user.matches(ownerUserId, tokenFingerprint)) return@withLock
            val cleared = credentialStore.clear()
            if (!cleared.fullyCleared) {
                throw cleared.cleanupFailure ?: IllegalStateException("安全登录凭据未能完全清理")
            }
        }

    /** Ends the cancelled session and lifts the recovery barrier. */
    internal suspend fun releaseAccountCancellationBarrier(ownerUserId: Long, tokenFingerprint: String) =
        operationMutex.withLock {
            if (state.value.currentUser?.matches(ownerUserId, tokenFingerprint) == true) {
                publish(SessionState(isCredentialPersistenceAvailable = !credentialSavesPaused))
            }
            releaseBarrier(ownerUserId, tokenFingerprint)
        }

    /** False while the cancelled account's session is still present; the barrier then stays. */
    internal suspend fun releaseAccountCancellationRecoveryAfterLocalCleanup(
        ownerUserId: Long,
        tokenFingerprint: String
    ): Boolean = operationMutex.withLock {
        if (state.value.currentUser?.matches(ownerUserId, tokenFingerprint) == true) return@withLock false
        releaseBarrier(ownerUserId, tokenFingerprint)
        true
    }

    /** Unblocks the ticket's session; requireValidation makes it be validated again first. */
    internal suspend fun abortAccountCancellation(
        ticket: AccountCancellationTicket,
        requireValidation: Boolean = false
    ) = operationMutex.withLock {
        val current = state.value
        val user = current.currentUser
        if (user?.userId == ticket.ownerUserId && user.token == ticket.token) {
            publish(
                current.copy(
                    isAccountCancellationBlocked = false,
                    requiresValidation = ticket.wasRequiringValidation || requireValidation
                )
            )
        }
        releaseBarrier(ticket.ownerUserId, accountSessionFingerprint(ticket.token))
    }

    private fun AccountCancellationTicket.isCurrent(): Boolean {
        val user = state.value.currentUser
        return sessionGeneration == generation && user?.userId == ownerUserId && user.token == token
    }

    private fun releaseBarrier(ownerUserId: Long, tokenFingerprint: String) {
        val barrier = recoveryBarrier ?: return
        if ((barrier.ownerUserId ?: ownerUserId) != ownerUserId ||
            (barrier.tokenFingerprint ?: tokenFingerprint) != tokenFingerprint
        ) return
        recoveryBarrier = null
        credentialSavesPaused = false
        publish(state.value.copy(isCredentialPersistenceAvailable = true))
    }

    private suspend fun blockCredentialRestore(): Exception? = try {
        credentialStore.blockRestore()
        null
    } catch (error: Exception) {
        error.rethrowIfCancellation()
        error
    }

    private suspend fun storedCredentialsBelongElsewhere(ownerUserId: Long, tokenFingerprint: String): Boolean {
        val stored = try {
            credentialStore.read()
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            null
        } ?: return false
        return stored.userId != ownerUserId || accountSessionFingerprint(stored.token) != tokenFingerprint
    }

    private fun AccountCancellationRecoveryBarrier.hides(user: UserProfile): Boolean =
        hideMatchingRestoredSession &&
            (ownerUserId == null || ownerUserId == user.userId) &&
            (tokenFingerprint == null || tokenFingerprint == accountSessionFingerprint(user.token))

    private fun UserProfile.matches(ownerUserId: Long, tokenFingerprint: String): Boolean =
        userId == ownerUserId && accountSessionFingerprint(token) == tokenFingerprint

    private fun publish(next: SessionState) = synchronized(stateLock) {
        val previous = state.value.currentUser
        if (previous?.userId != next.currentUser?.userId || previous?.token != next.currentUser?.token) {
            generation++
        }
        state.value = next
    }
}

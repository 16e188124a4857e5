/*
 * Drives an account cancellation from the server request through local data cleanup, recording
 * each stage in a journal so that a run interrupted by a restart can resume. Public entry points
 * reserve a single operation slot, then launch one coroutine on a shared IO scope. That coroutine
 * moves from ticket and session checks to server submission, server confirmation and then per-step
 * cleanup. The slot is released when the coroutine ends. Progress and errors go out through one
 * StateFlow. Failed storage, network and cleanup steps retry with a delay that starts at 2 s,
 * doubles each time and is capped at 30 s.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * clearRecordData and clearPreferenceData receive the journaled ownerUserId and back the
 * RecordsAndCache and Preferences cleanup steps; a throw from either counts as a failed step and
 * is retried.
 */
class AccountCancellationService(
    private val accountGateway: AccountGateway,
    private val sessionService: SessionService,
    private val scoreService: ScoreService,
    private val journal: AccountCancellationJournal,
    private val clearRecordData: suspend (ownerKey: Long) -> Unit,
    private val clearPreferenceData: suspend (ownerKey: Long) -> Unit
) : AutoCloseable {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later operations can
     * still launch; close cancels everything here.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val state = MutableStateFlow<AccountCancellationState>(AccountCancellationState.Idle)
    /**
     * Set from the moment an operation is reserved until releaseOperation runs; together with
     * operationJob it forms the single-operation guard.
     */
    private val operationStarting = AtomicBoolean(false)
    /**
     * Makes startup restore run at most once per instance, even after an earlier run has finished.
     */
    private val startupRestoreStarted = AtomicBoolean(false)

    /**
     * Written from launchOperation and releaseOperation and read by reserveOperation on other
     * threads, hence volatile.
     */
    @Volatile
    private var operationJob: Job? = null

    fun observeState(): StateFlow<AccountCancellationState> = state.asStateFlow()

    /**
     * Returns silently if another operation holds the slot. Requesting is published synchronously,
     * so observers see it before the coroutine starts.
     */
    fun cancelCurrentAccount() {
        if (!reserveOperation()) return
        state.value = AccountCancellationState.Requesting
        launchOperation { startNewCancellation() }
    }

    fun restoreSessionAndResumePending() {
        if (!startupRestoreStarted.compareAndSet(false, true)) return
        // The journal is read before sessionService.restore(), so the session service learns about
        // an interrupted cancellation, or about an unreadable journal, before it restores the
        // saved session.
        serviceScope.launch {
            var reserved = false
            try {
                val pendingResult = withContext(Dispatchers.IO) {
                    runCatching(journal::read)
                }
                val pending = pendingResult.getOrNull()
                if (pendingResult.isFailure ||
                    pending != null
                ) {
                    // Partial credential cleanup is preserved when the journal could not be read,
                    // or when the server confirmed and Credentials is still pending. For example,
                    // ServerConfirmed with only Preferences remaining passes false.
                    sessionService.prepareAccountCancellationRecovery(
                        ownerUserId = pending?.ownerUserId,
                        tokenFingerprint = pending?.tokenFingerprint,
                        preservePartialCredentialCleanup = pendingResult.isFailure ||
                            pending != null &&
                            pending.phase == AccountCancellationPhase.ServerConfirmed &&
                            AccountCleanupStep.Credentials in pending.remainingSteps
                    )
                }
                sessionService.restore()
                // A read failure is reported only after restore has run. It returns before
                // reserving the slot, so nothing is submitted or deleted. Cancellation is rethrown
                // instead of being reported.
                pendingResult.exceptionOrNull()?.let { error ->
                    error.rethrowIfCancellation()
                    val message = error.localizedMessage ?: "本地存储不可用"
                    state.value = AccountCancellationState.Failed(
                        "无法读取账号注销恢复状态，已暂停保存新的登录信息且不会删除本机数据：$message"
                    )
                    return@launch
                }
                // The reserved flag lets the catch block release the slot only if this coroutine
                // took it.
                if (pending == null || !reserveOperation()) return@launch
                reserved = true
                when (pending.phase) {
                    AccountCancellationPhase.RequestSubmitted -> {
                        // The ticket is requested for the journaled owner. A null ticket means
                        // that account's credentials are not readable yet, so a retry loop takes
                        // over instead of failing.
                        val ticket = sessionService.beginAccountCancellation(pending.ownerUserId)
                        if (ticket == null) {
                            state.value = AccountCancellationState.RetryingRequest(
                                "检测到未完成的账号注销，暂时无法读取原账号安全凭据；正在自动重试，本机数据不会提前删除"
                            )
                            launchOperation { recoverRequestTicketAndSubmit(pending) }
                        } else {
                            state.value = AccountCancellationState.Requesting
                            launchOperation {
                                submitUntilResolved(pending, ticket)
                            }
                        }
                    }

                    AccountCancellationPhase.ServerConfirmed -> {
                        // Without the Credentials step the stored credentials were already
                        // handled, so cleanup goes on without a resume ticket.
                        if (AccountCleanupStep.Credentials !in pending.remainingSteps) {
                            state.value = AccountCancellationState.Cleaning
                            launchOperation { resumeConfirmedCleanupWithoutCredentialStep(pending) }
                            return@launch
                        }
                        val ticket = sessionService.resumeConfirmedAccountCleanup(
                            ownerUserId = pending.ownerUserId,
                            tokenFingerprint = pending.tokenFingerprint
                        )
                        // Not matched while the credential now belongs to another session means
                        // the old account's data is still cleaned and the new credential is left
                        // alone. Any other mismatch fails. The slot is released here because no
                        // operation was launched.
                        if (!ticket.matched) {
                            if (ticket.credentialWasReplacedByAnotherSession) {
                                state.value = AccountCancellationState.Cleaning
                                launchOperation {
                                    skipReplacedCredentialAndContinue(pending)
                                }
                                return@launch
                            }
                            state.value = AccountCancellationState.Failed(
                                "检测到已确认的账号注销，但当前登录账号已变化；为避免误删，新账号数据和凭据均未清理"
                            )
                            releaseOperation()
                            return@launch
                        }
                        // The wallet is cleared as soon as the session match is confirmed, before
                        // the journaled cleanup steps run.
                        scoreService.clearWallet()
                        state.value = AccountCancellationState.Cleaning
                        launchOperation { cleanupUntilComplete(pending) }
                    }
                }
            } catch (error: Exception) {
                if (reserved) releaseOperation()
                error.rethrowIfCancellation()
                val message = error.localizedMessage ?: "本地存储不可用"
                state.value = AccountCancellationState.Failed(
                    "无法恢复登录与账号注销状态，已停止使用保存的登录信息：$message"
                )
            }
        }
    }

    private suspend fun resumeConfirmedCleanupWithoutCredentialStep(
        pending: PendingAccountCancellation
    ) {
        // If the cancelled user is still the current session, its credentials must be cleared too.
        // Otherwise only the data steps run, and the recovery release decides the final state.
        val currentProfile = sessionService.observeSession().value.currentUser
        if (currentProfile?.matches(pending) == true) {
            // The old session is still present, so its credentials must be cleaned as well.
            val repaired = pending.copy(
                remainingSteps = pending.remainingSteps + AccountCleanupStep.Credentials
            )
            // The re-added Credentials step is persisted before the resume ticket is taken, so a
            // restart after this point still sees the step.
            writeJournalWithRetry(repaired)
            val ticket = sessionService.resumeConfirmedAccountCleanup(
                ownerUserId = pending.ownerUserId,
                tokenFingerprint = pending.tokenFingerprint
            )
            if (!ticket.matched) {
                state.value = AccountCancellationState.Failed(
                    "已确认注销的旧会话重新出现；为避免误删，本次未清理当前凭据"
                )
                return
            }
            scoreService.clearWallet()
            state.value = AccountCancellationState.Cleaning
            cleanupUntilComplete(repaired)
            return
        }
        // Completion is not published here, because publishRecoveryReleaseResult decides between
        // Completed and Failed.
        cleanupUntilComplete(pending, publishCompletion = false)
        publishRecoveryReleaseResult(pending)
    }

    private suspend fun skipReplacedCredentialAndContinue(
        pending: PendingAccountCancellation
    ) {
        // Drops the Credentials step, because the stored credential now belongs to another
        // session. The journal is cleared instead of written when nothing remains.
        val updated = pending.copy(
            remainingSteps = pending.remainingSteps - AccountCleanupStep.Credentials
        )
        var retryDelayMillis = 2_000L
        while (true) {
            val error = runCatching {
                if (updated.remainingSteps.isEmpty()) {
                    journal.clear()
                } else {
                    journal.write(updated)
                }
            }.exceptionOrNull()
            if (error == null) break
            error.rethrowIfCancellation()
            state.value = AccountCancellationState.RetryingCleanup(listOf("注销恢复状态"))
            delay(retryDelayMillis)
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        }
        if (updated.remainingSteps.isNotEmpty()) {
            state.value = AccountCancellationState.Cleaning
            cleanupUntilComplete(updated, publishCompletion = false)
        }
        // The original pending is passed because owner and fingerprint are unchanged by the copy.
        publishRecoveryReleaseResult(pending)
    }

    private suspend fun publishRecoveryReleaseResult(
        pending: PendingAccountCancellation
    ) {
        // Whether the session service lets go of the recovery state after local data is gone
        // decides the final state.
        val released = sessionService.releaseAccountCancellationRecoveryAfterLocalCleanup(
            ownerUserId = pending.ownerUserId,
            tokenFingerprint = pending.tokenFingerprint
        )
        state.value = if (released) {
            AccountCancellationState.Completed
        } else {
            AccountCancellationState.Failed(
                "旧账号本机数据已清理，但检测到原登录会话仍存在；本次未清理当前凭据，请重新启动应用完成状态恢复"
            )
        }
    }

    /**
     * Only terminal states are reset, so calling this during a running operation does nothing.
     */
    fun acknowledgeTerminalState() {
        if (state.value is AccountCancellationState.Completed ||
            state.value is AccountCancellationState.Failed
        ) {
            state.value = AccountCancellationState.Idle
        }
    }

    override fun close() {
        // Running loops stop at their next delay or suspending call. The finally block in
        // launchOperation then releases the slot.
        serviceScope.cancel()
    }

    /**
     * The journal entry is written before anything reaches the server. If that write fails, the
     * ticket is aborted and nothing is submitted. The journal stores a fingerprint of the token,
     * not the token.
     */
    private suspend fun startNewCancellation() {
        val ticket = sessionService.beginAccountCancellation()
        if (ticket == null) {
            state.value = AccountCancellationState.Failed("当前没有可注销的登录账号")
            return
        }
        val pending = PendingAccountCancellation(
            ownerUserId = ticket.ownerUserId,
            tokenFingerprint = accountSessionFingerprint(ticket.token),
            phase = AccountCancellationPhase.RequestSubmitted
        )
        val persistError = try {
            journal.write(pending)
            null
        } catch (error: Exception) {
            error
        }
        if (persistError != null) {
            persistError.rethrowIfCancellation()
            sessionService.abortAccountCancellation(ticket)
            val message = persistError.localizedMessage ?: "本地存储不可用"
            state.value = AccountCancellationState.Failed(
                "无法保存注销恢复状态，尚未向服务端提交注销：$message"
            )
            return
        }
        submitUntilResolved(pending, ticket)
    }

    /**
     * Gives up only when a different user is logged in. With no current user it keeps waiting,
     * restoring the session and asking for a ticket; the waits are 2, 4, 8, 16 and then 30 s each
     * time.
     */
    private suspend fun recoverRequestTicketAndSubmit(pending: PendingAccountCancellation) {
        var retryDelayMillis = 2_000L
        while (true) {
            val currentProfile = sessionService.observeSession().value.currentUser
            if (currentProfile != null && !currentProfile.matches(pending)) {
                state.value = AccountCancellationState.Failed(
                    "检测到未完成的账号注销，但安全凭据已属于另一个登录会话；为避免误操作，两个会话的数据和凭据均未清理"
                )
                return
            }
            delay(retryDelayMillis)
            sessionService.restore()
            val ticket = sessionService.beginAccountCancellation(pending.ownerUserId)
            if (ticket != null) {
                state.value = AccountCancellationState.Requesting
                submitUntilResolved(pending, ticket)
                return
            }
            state.value = AccountCancellationState.RetryingRequest(
                "仍无法读取待注销账号的安全凭据，正在自动重试；本机数据不会提前删除"
            )
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * The ticket must match the journaled owner and token fingerprint before the session is
     * blocked and anything is sent.
     */
    private suspend fun submitUntilResolved(
        initialPending: PendingAccountCancellation,
        initialTicket: AccountCancellationTicket
    ) {
        if (initialTicket.ownerUserId != initialPending.ownerUserId ||
            accountSessionFingerprint(initialTicket.token) != initialPending.tokenFingerprint
        ) {
            state.value = AccountCancellationState.Failed(
                "注销请求会话与持久化恢复状态不匹配；未向服务端提交请求，也未删除本机数据"
            )
            return
        }
        // If blocking fails before any request could have been sent, the journal is cleared first
        // and the ticket is aborted only once that clear succeeds. A clear that fails therefore
        // leaves the entry and the session lock in place for the next restore.
        if (!sessionService.blockAccountCancellationSession(initialTicket)) {
            if (!initialPending.requestMayHaveBeenSubmitted) {
                val clearError = runCatching { journal.clear() }.exceptionOrNull()
                clearError?.rethrowIfCancellation()
                if (clearError == null) sessionService.abortAccountCancellation(initialTicket)
            }
            state.value = AccountCancellationState.Failed(
                "注销请求会话已变化；未向服务端提交请求，也未删除本机数据"
            )
            return
        }
        var pending = initialPending
        var ticket = initialTicket
        var retryDelayMillis = 2_000L
        while (true) {
            // The attempt marker is persisted before the first send, so a restart knows the server
            // may already have acted. After that, pending carries the flag and this is skipped.
            if (!pending.requestMayHaveBeenSubmitted) {
                pending = persistRequestAttemptMarker(pending)
            }
            when (val result = try {
                accountGateway.cancelAccount(ticket.token)
            } catch (error: Exception) {
                error.rethrowIfCancellation()
                state.value = AccountCancellationState.RetryingRequest(
                    "注销请求结果暂无法确认，正在自动重试：${error.localizedMessage ?: "网络请求失败"}"
                )
                delay(retryDelayMillis)
                retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
                continue
            }) {
                is AppResult.Success -> {
                    handleServerConfirmed(pending, ticket)
                    return
                }

                is AppResult.Error -> {
                    when {
                        // An auth error cannot prove the account was not cancelled, so the
                        // rejection path aborts with validation required.
                        result.isAuthError -> {
                            handleConfirmedRequestRejection(
                                ticket = ticket,
                                message = "登录凭据已失效，无法确认账号是否已注销",
                                requireValidation = true
                            )
                            return
                        }

                        // An error whose message names an already removed account is handled like
                        // a success.
                        result.isAlreadyCancelledResponse() -> {
                            handleServerConfirmed(pending, ticket)
                            return
                        }

                        // Code -1 is treated as an unknown outcome and retried. Every other error
                        // code counts as a definite rejection.
                        result.code == -1 -> {
                            state.value = AccountCancellationState.RetryingRequest(
                                "注销请求结果暂无法确认，正在自动重试：${result.errorMessage()}"
                            )
                            delay(retryDelayMillis)
                            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
                        }

                        else -> {
                            handleConfirmedRequestRejection(
                                ticket = ticket,
                                message = result.errorMessage(),
                                requireValidation = false
                            )
                            return
                        }
                    }
                }
            }
        }
    }

    // Records that the request may reach the server before it is sent; retries until the journal is saved.
    private suspend fun persistRequestAttemptMarker(
        pending: PendingAccountCancellation
    ): PendingAccountCancellation {
        if (pending.requestMayHaveBeenSubmitted) return pending
        val updated = pending.copy(requestMayHaveBeenSubmitted = true)
        var retryDelayMillis = 2_000L
        while (true) {
            val error = runCatching { journal.write(updated) }.exceptionOrNull()
            // The updated copy is returned so that the caller replaces its pending and does not
            // persist the marker again.
            if (error == null) return updated
            error.rethrowIfCancellation()
            state.value = AccountCancellationState.RetryingRequest(
                "正在保存可恢复的注销请求状态；保存完成前不会发送请求或删除本机数据"
            )
            delay(retryDelayMillis)
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        }
    }

    /**
     * The journal is cleared, with retries, before the abort, so a restart will not resume a
     * request the server refused. requireValidation is forwarded and also selects the message.
     */
    private suspend fun handleConfirmedRequestRejection(
        ticket: AccountCancellationTicket,
        message: String,
        requireValidation: Boolean
    ) {
        var retryDelayMillis = 2_000L
        while (true) {
            val error = runCatching { journal.clear() }.exceptionOrNull()
            if (error == null) break
            error.rethrowIfCancellation()
            state.value = AccountCancellationState.RetryingRequest(
                "服务端未接受注销请求，正在解除本机注销锁；账号数据不会删除"
            )
            delay(retryDelayMillis)
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        }
        sessionService.abortAccountCancellation(
            ticket = ticket,
            requireValidation = requireValidation
        )
        state.value = AccountCancellationState.Failed(
            if (requireValidation) {
                "服务端未接受注销请求，登录凭据已失效；本机数据未删除，请重新登录后再试或联系客服"
            } else {
                "服务端未接受注销请求，本机数据未删除：$message"
            }
        )
    }

    private suspend fun handleServerConfirmed(
        pending: PendingAccountCancellation,
        ticket: AccountCancellationTicket
    ) {
        // ServerConfirmed is persisted before the session is touched or data deleted, so a restart
        // resumes cleanup instead of resubmitting.
        val confirmed = pending.copy(phase = AccountCancellationPhase.ServerConfirmed)
        writeJournalWithRetry(confirmed)
        val sessionResult = sessionService.confirmAccountCancellation(ticket)
        // On a mismatch the journal stays at ServerConfirmed, and the next startup restore handles
        // it.
        if (!sessionResult.matched) {
            state.value = AccountCancellationState.Failed(
                "服务端已注销账号，但登录状态已变化；为避免误删，当前会话未清理"
            )
            return
        }
        scoreService.clearWallet()
        state.value = AccountCancellationState.Cleaning
        cleanupUntilComplete(confirmed)
    }

    // Runs the remaining cleanup steps, persisting progress after each one and retrying failed steps with backoff.
    private suspend fun cleanupUntilComplete(
        initialPending: PendingAccountCancellation,
        publishCompletion: Boolean = true
    ) {
        var pending = initialPending
        var retryDelayMillis = 2_000L
        while (pending.remainingSteps.isNotEmpty()) {
            val failedItems = mutableListOf<String>()
            // Steps run in enum declaration order. A failing step does not stop later steps in the
            // same pass.
            for (step in AccountCleanupStep.entries) {
                if (step !in pending.remainingSteps) continue
                val stepResult = try {
                    when (step) {
                        AccountCleanupStep.RecordsAndCache -> clearRecordData(pending.ownerUserId)
                        AccountCleanupStep.Preferences -> clearPreferenceData(pending.ownerUserId)
                        AccountCleanupStep.Credentials -> sessionService.clearCancelledAccountCredentials(
                            ownerUserId = pending.ownerUserId,
                            tokenFingerprint = pending.tokenFingerprint
                        )
                    }
                    null
                } catch (error: Throwable) {
                    error
                }
                if (stepResult != null) {
                    stepResult.rethrowIfCancellation()
                    failedItems += step.displayName
                    continue
                }
                val updated = pending.copy(
                    remainingSteps = pending.remainingSteps - step
                )
                // Progress is recorded after each successful step. If the journal write fails,
                // pending is not advanced and the step runs again on the next pass.
                val journalFailure = runCatching {
                    if (updated.remainingSteps.isEmpty()) {
                        journal.clear()
                    } else {
                        journal.write(updated)
                    }
                }.exceptionOrNull()
                if (journalFailure != null) {
                    journalFailure.rethrowIfCancellation()
                    failedItems += "注销恢复状态"
                    continue
                }
                pending = updated
                // The barrier is released only after removal of the Credentials step has been
                // persisted.
                if (step == AccountCleanupStep.Credentials) {
                    sessionService.releaseAccountCancellationBarrier(
                        ownerUserId = pending.ownerUserId,
                        tokenFingerprint = pending.tokenFingerprint
                    )
                }
            }
            if (pending.remainingSteps.isEmpty()) {
                if (publishCompletion) {
                    state.value = AccountCancellationState.Completed
                }
                return
            }
            // The list is deduplicated because the journal label can be added more than once per
            // pass. For example, a Preferences failure plus a failed journal write gives two
            // entries. The delay is not reset when a pass makes progress.
            state.value = AccountCancellationState.RetryingCleanup(failedItems.distinct())
            delay(retryDelayMillis)
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
            state.value = AccountCancellationState.Cleaning
        }
    }

    /**
     * Retries without limit and reports the journal as the pending cleanup item; cancellation is
     * the only way out besides success.
     */
    private suspend fun writeJournalWithRetry(
        pending: PendingAccountCancellation
    ) {
        var retryDelayMillis = 2_000L
        while (true) {
            val error = runCatching { journal.write(pending) }.exceptionOrNull()
            if (error == null) return
            error.rethrowIfCancellation()
            state.value = AccountCancellationState.RetryingCleanup(listOf("注销恢复状态"))
            delay(retryDelayMillis)
            retryDelayMillis = (retryDelayMillis * 2).coerceAtMost(30_000L)
        }
    }

    private fun launchOperation(action: suspend () -> Unit) {
        // The finally block frees the slot on success, failure or cancellation of the action.
        operationJob = serviceScope.launch {
            try {
                action()
            } finally {
                releaseOperation()
            }
        }
    }

    /**
     * The compare-and-set stops two callers from reserving at the same time, and an earlier job
     * that is still active also blocks reservation. On true, operationStarting stays set, so the
     * caller must follow with launchOperation or releaseOperation.
     */
    private fun reserveOperation(): Boolean {
        if (!operationStarting.compareAndSet(false, true)) return false
        val activeJob = operationJob
        if (activeJob?.isActive == true) {
            operationStarting.set(false)
            return false
        }
        return true
    }

    private fun releaseOperation() {
        operationJob = null
        operationStarting.set(false)
    }

    private fun AppResult.Error.isAlreadyCancelledResponse(): Boolean {
        // The lowercased error message is checked for any marker as a substring.
        val message = message.lowercase()
        return AlreadyCancelledMessageMarkers.any(message::contains)
    }

    /**
     * Both user id and token fingerprint must agree; the same user with a new token does not
     * match.
     */
    private fun UserProfile.matches(pending: PendingAccountCancellation): Boolean =
        userId == pending.ownerUserId &&
            accountSessionFingerprint(token) == pending.tokenFingerprint

    /**
     * Labels that RetryingCleanup lists for steps still failing.
     */
    private val AccountCleanupStep.displayName: String
        get() = when (this) {
            AccountCleanupStep.RecordsAndCache -> "处理记录与缓存"
            AccountCleanupStep.Preferences -> "收藏设置"
            AccountCleanupStep.Credentials -> "安全登录凭据"
        }

    private companion object {
        /**
         * Phrases looked for in server error messages, a match meaning the account is already gone
         * on the server.
         */
        val AlreadyCancelledMessageMarkers = listOf(
            "已注销",
            "账号不存在",
            "用户不存在",
            "已删除"
        )
    }
}

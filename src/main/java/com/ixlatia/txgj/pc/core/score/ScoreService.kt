/*
 * Holds the signed-in user's wallet (score, VIP flag and VIP type) in a StateFlow, and refreshes
 * or charges it through the account and billing gateways. A session lease or session key is
 * captured before each network call. The result is checked against the session again afterwards. A
 * success is written to the wallet only if that session is still current; a stale session yields a
 * -409 error. Auth errors for the current session mark it unauthorized and clear the wallet, and a
 * second flag tells observers whether the wallet holds a fetched snapshot or the empty default.
 */
package com.ixlatia.txgj.pc.core.score

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.BillingGateway
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.core.session.AuthenticatedSessionLease
import com.ixlatia.txgj.pc.core.session.SessionService
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ScoreService internal constructor(
    private val sessionService: SessionService,
    private val accountGateway: AccountGateway,
    private val billingGateway: BillingGateway
) {
    /**
     * Data-class equality compares both fields, so forSession treats the same user with a new
     * token as a changed session.
     */
    private data class SessionKey(
        val userId: Long,
        val token: String
    )

    private val walletState = MutableStateFlow(WalletState())
    /**
     * Set true by every applyWallet call with the default argument and false only by clearWallet.
     */
    private val walletSnapshotAvailable = MutableStateFlow(false)

    fun observeWallet(): StateFlow<WalletState> = walletState.asStateFlow()

    fun observeWalletSnapshotAvailable(): StateFlow<Boolean> = walletSnapshotAvailable.asStateFlow()

    fun currentOwnerUserId(): Long? = currentSessionKey()?.userId

    /**
     * The unit price depends on the VIP flag of the wallet currently held. Only AI features with
     * batch support are charged per item, with at least one item. The product is taken in Long and
     * capped. For example, unit 30 with itemCount 0 bills 30, and unit 30 with 100,000,000 items
     * gives 3,000,000,000, which is capped to 2,147,483,647.
     */
    fun requiredScoreForBatch(feature: AppFeature, itemCount: Int): Int {
        val unitScore = feature.requiredScoreForVipState(walletState.value.isVip)
        val billableItemCount = if (feature.isAiFeature && feature.batchSupported) {
            itemCount.coerceAtLeast(1)
        } else {
            1
        }
        return (unitScore.toLong() * billableItemCount.toLong())
            .coerceAtMost(Int.MAX_VALUE.toLong())
            .toInt()
    }

    suspend fun refreshWallet(): AppResult<WalletState> {
        val sessionLease = sessionService.captureAuthenticatedSessionLease()
            ?: return AppResult.Error(
                -401,
                "请先登录"
            )
        return refreshWalletForSession(sessionLease)
    }

    suspend fun refreshWalletForSession(
        sessionLease: AuthenticatedSessionLease
    ): AppResult<WalletState> {
        // Checking before the request avoids a call for a lease that is already stale;
        // reconcileUsageForSession checks again after it.
        if (!sessionService.isAuthenticatedSessionLeaseCurrent(sessionLease)) {
            return AppResult.Error(
                -409,
                "登录状态已变化，请重试"
            )
        }
        val result = accountGateway.getUserUsage(sessionLease.token)
        return reconcileUsageForSession(result, sessionLease)
    }

    /**
     * Unlike refreshWalletForSession, the request is sent even if the lease is no longer current;
     * the lease is only checked when the result is reconciled.
     */
    suspend fun refreshWalletAfterCloudSubmission(
        sessionLease: AuthenticatedSessionLease
    ): AppResult<WalletState> {
        val result = accountGateway.getUserUsage(sessionLease.token)
        return reconcileUsageForSession(result, sessionLease)
    }

    private suspend fun reconcileUsageForSession(
        result: AppResult<UserUsageBean>,
        sessionLease: AuthenticatedSessionLease
    ): AppResult<WalletState> {
        return when (result) {
            is AppResult.Success -> {
                val refreshedWallet = result.data.toWalletState()
                // The Boolean returned here decides between reporting the new wallet and a -409
                // error; the wallet is unchanged when it is false.
                val applied = sessionService.applyIfAuthenticatedSessionLeaseCurrent(sessionLease) {
                    applyWallet(refreshedWallet)
                }
                if (applied) {
                    AppResult.Success(refreshedWallet)
                } else {
                    AppResult.Error(
                        -409,
                        "登录状态已变化，请重试"
                    )
                }
            }

            is AppResult.Error -> {
                // An error from a stale lease is replaced by -409 before the auth check, so it
                // cannot invalidate whichever session is now current.
                if (!sessionService.isAuthenticatedSessionLeaseCurrent(sessionLease)) {
                    return AppResult.Error(
                        -409,
                        "登录状态已变化，请重试"
                    )
                }
                if (result.isAuthError) {
                    invalidateSessionAndWallet(sessionLease)
                }
                result
            }
        }
    }

    suspend fun consumeLocalFeature(
        feature: AppFeature,
        clientRecordId: String,
        sessionLease: AuthenticatedSessionLease,
    ): AppResult<WalletState> {
        // A feature priced zero or less for both VIP and non-VIP users makes no billing call and
        // returns the held wallet unchanged.
        if (feature.requiredScore <= 0 && feature.vipRequiredScore <= 0) {
            return if (sessionService.isAuthenticatedSessionLeaseCurrent(sessionLease)) {
                AppResult.Success(walletState.value)
            } else {
                AppResult.Error(
                    -409,
                    "登录状态已变化，请重试"
                )
            }
        }
        if (!sessionService.isAuthenticatedSessionLeaseCurrent(sessionLease)) {
            return AppResult.Error(
                -409,
                "登录状态已变化，请重试"
            )
        }
        // The trimmed id is what the gateway receives; a blank id fails with -403 without a
        // network call.
        val normalizedClientRecordId = clientRecordId.trim()
        if (normalizedClientRecordId.isEmpty()) {
            return AppResult.Error(
                -403,
                "记录标识为空"
            )
        }
        val result = billingGateway.consumeLocalFeature(
            productId = feature.productId,
            clientRecordId = normalizedClientRecordId,
            token = sessionLease.token,
        )
        return reconcileUsageForSession(result, sessionLease)
    }

    suspend fun getScoreFlowPage(pageNum: Int, pageSize: Int): AppResult<ScoreFlowPage> {
        val sessionKey = currentSessionKey()
            ?: return AppResult.Error(-401, "请先登录")
        // Out-of-range paging is clamped, so pageNum 0 becomes 1 and pageSize 500 becomes 100. The
        // same page number is passed to ScoreFlowPage.fromBean.
        val safePageNum = pageNum.coerceAtLeast(1)
        val safePageSize = pageSize.coerceIn(1, 100)
        // The list is fetched first; forSession then compares the key captured before the call
        // with the session as it is afterwards.
        return forSession(
            billingGateway.getScoreFlowList(pageNum = safePageNum, pageSize = safePageSize),
            sessionKey,
        ).mapSuccess { page -> ScoreFlowPage.fromBean(page, safePageNum) }
    }

    private fun UserUsageBean.toWalletState(): WalletState {
        return WalletState(
            score = safeScore,
            isVip = isVip,
            vipType = safeVipType
        )
    }

    /**
     * Applies usage fetched elsewhere only when a lease can be captured and it has the given user
     * id and token. It returns null when no lease exists, on a mismatch, or when the apply is
     * refused.
     */
    internal suspend fun applyUsageForSession(
        usage: UserUsageBean,
        userId: Long,
        token: String,
    ): WalletState? {
        val sessionLease = sessionService.captureAuthenticatedSessionLease() ?: return null
        if (sessionLease.ownerUserId != userId || sessionLease.token != token) return null
        val wallet = usage.toWalletState()
        val applied = sessionService.applyIfAuthenticatedSessionLeaseCurrent(sessionLease) {
            applyWallet(wallet)
        }
        return wallet.takeIf { applied }
    }

    internal fun clearWallet() {
        applyWallet(WalletState(), snapshotAvailable = false)
    }

    /**
     * Clearing lowers the flag before resetting the wallet, while applying stores the wallet
     * before raising the flag, so when the flag turns true the new wallet is already in place.
     */
    private fun applyWallet(
        wallet: WalletState,
        snapshotAvailable: Boolean = true
    ): WalletState {
        if (!snapshotAvailable) {
            walletSnapshotAvailable.value = false
        }
        walletState.value = wallet
        if (snapshotAvailable) {
            walletSnapshotAvailable.value = true
        }
        return wallet
    }

    /**
     * Returns null whenever the observed session is not logged in.
     */
    private fun currentSessionKey(): SessionKey? {
        val session = sessionService.observeSession().value
        return session.takeIf { it.isLoggedIn }
            ?.let { SessionKey(it.ownerUserId, it.token) }
    }

    private suspend fun <T> forSession(
        result: AppResult<T>,
        sessionKey: SessionKey,
    ): AppResult<T> {
        if (sessionKey != currentSessionKey()) {
            return AppResult.Error(
                -409,
                "登录状态已变化，请重试"
            )
        }
        if (result is AppResult.Error && result.isAuthError) {
            invalidateSessionAndWallet(sessionKey.token)
        }
        return result
    }

    /**
     * NonCancellable lets markUnauthorized and its clearWallet callback finish even if the calling
     * coroutine is cancelled; the expected token is passed along to markUnauthorized.
     */
    private suspend fun invalidateSessionAndWallet(expectedToken: String): Boolean {
        return withContext(NonCancellable) {
            sessionService.markUnauthorized(expectedToken) { clearWallet() }
        }
    }

    /**
     * Same as the token overload, but it hands the whole lease to markUnauthorized.
     */
    private suspend fun invalidateSessionAndWallet(
        expectedSession: AuthenticatedSessionLease
    ): Boolean {
        return withContext(NonCancellable) {
            sessionService.markUnauthorized(expectedSession) { clearWallet() }
        }
    }

    private companion object
}

/*
 * Runs a WeChat QR-code login through an AuthGateway. createRequest starts OAuth and fetches the
 * QR image, returning the WeChatLoginRequest that both wait methods poll with.
 * waitForQrCodeConfirmation polls the QR code every 2 s, reports the first scan once and finishes
 * the OAuth callback once the code is confirmed. waitForStatus polls the login status by state
 * every 0.5 s and saves the user through LoginSessionWriter. Each loop's attempt count comes from
 * the request's expiry, and any gateway error ends the loop at once.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.WeChatLoginStatusResult
import kotlinx.coroutines.delay

class WeChatLoginService(
    private val authGateway: AuthGateway,
    private val sessionWriter: LoginSessionWriter
) {
    /**
     * Each confirmation wait gets its own instance. The last status code is sent back on the next
     * poll, and the scanned flag keeps the scan callback to one call.
     */
    private class WeChatQrCodePollState(
        var lastStatusCode: Int? = null,
        var scanned: Boolean = false
    )

    suspend fun createRequest(): AppResult<WeChatLoginRequest> {
        val initData = when (val initResult = authGateway.initWeChatOAuth()) {
            is AppResult.Success -> initResult.data
            is AppResult.Error -> return initResult
        }
        val state = initData.normalizedState
        val authUrl = initData.normalizedAuthUrl
        /**
         * If either normalized value is empty, the call fails with -2 and the QR code is never
         * fetched.
         */
        if (state.isEmpty() || authUrl.isEmpty()) {
            return AppResult.Error(-2, "微信登录初始化响应缺少授权信息")
        }

        val qrCode = when (val qrCodeResult = authGateway.getWeChatOAuthQrCode(authUrl)) {
            is AppResult.Success -> qrCodeResult.data
            is AppResult.Error -> return qrCodeResult
        }
        return AppResult.Success(
            WeChatLoginRequest(
                authUrl,
                qrCode.imageBytes,
                qrCode.normalizedUuid,
                qrCode.normalizedRedirectUri,
                state,
                initData.safeExpiresIn
            )
        )
    }

    suspend fun waitForStatus(request: WeChatLoginRequest): AppResult<UserProfile> {
        if (!request.configured) return AppResult.Error(-1, "微信登录参数未配置")

        // Each attempt asks for the status first and then sleeps. A null result means the login is
        // still pending, so the loop goes on.
        repeat(pollAttempts(request, STATUS_POLL_INTERVAL_MS)) {
            resolveLoginStatus(request.state)?.let { return it }
            delay(STATUS_POLL_INTERVAL_MS)
        }
        return AppResult.Error(-2, "微信登录等待超时，请刷新二维码后重试")
    }

    suspend fun waitForQrCodeConfirmation(
        request: WeChatLoginRequest,
        onQrCodeScanned: () -> Unit
    ): AppResult<Unit> {
        if (!request.configured || request.qrCodeUuid.isBlank()) return AppResult.Error(-1, "微信登录参数未配置")

        val pollState = WeChatQrCodePollState()
        // With expiresIn 120, this allows 60 polls 2 s apart, about the code's lifetime.
        repeat(pollAttempts(request, SCAN_POLL_INTERVAL_MS)) {
            when (val pollResult = pollQrCode(request, pollState, onQrCodeScanned)) {
                is AppResult.Success -> {
                    // True means the code was confirmed and the callback succeeded. False covers
                    // both pending and already-scanned polls.
                    if (pollResult.data) return AppResult.Success(Unit)
                    delay(SCAN_POLL_INTERVAL_MS)
                }
                is AppResult.Error -> return pollResult
            }
        }
        return AppResult.Error(-2, "微信登录等待超时，请刷新二维码后重试")
    }

    private suspend fun pollQrCode(
        request: WeChatLoginRequest,
        state: WeChatQrCodePollState,
        onQrCodeScanned: () -> Unit
    ): AppResult<Boolean> {
        val poll = when (
            val pollResult = authGateway.pollWeChatOAuthQrCode(request.qrCodeUuid, state.lastStatusCode)
        ) {
            is AppResult.Error -> return pollResult
            is AppResult.Success -> pollResult.data
        }
        // The code is remembered only when the poll marks it as sendable. Otherwise the next poll
        // sends null.
        state.lastStatusCode = poll.statusCode.takeIf { poll.shouldSendAsLastStatus }

        // The scanned branch returns before confirmation is checked, so a poll flagged as scanned
        // never completes the callback.
        if (poll.isScanned) {
            if (!state.scanned) {
                state.scanned = true
                onQrCodeScanned()
            }
            return AppResult.Success(false)
        }

        if (poll.isConfirmed) {
            val callbackResult = authGateway.completeWeChatOAuthCallback(
                request.redirectUri,
                poll.normalizedCode,
                request.state
            )
            // Success here only reports that the callback went through. No user profile is loaded
            // on this path.
            return when (callbackResult) {
                is AppResult.Success -> AppResult.Success(true)
                is AppResult.Error -> callbackResult
            }
        }

        // Expiry is checked before cancellation. Any other status counts as still pending.
        return when {
            poll.isExpired -> AppResult.Error(-2, "微信登录二维码已过期，请刷新后重试")
            poll.isCancelled -> AppResult.Error(-2, "已取消微信登录，请刷新二维码后重试")
            else -> AppResult.Success(false)
        }
    }

    private suspend fun resolveLoginStatus(state: String): AppResult<UserProfile>? {
        val loginStatus = when (val statusResult = authGateway.getWeChatLoginStatus(state)) {
            is AppResult.Success -> statusResult.data
            is AppResult.Error -> return statusResult
        }
        return toLoginResultOrNull(loginStatus)
    }

    // Returns null while the login is still pending.
    private suspend fun toLoginResultOrNull(loginStatus: WeChatLoginStatusResult): AppResult<UserProfile>? = when {
        // A success status without a user is treated as an error. Otherwise the result of saving
        // the session is returned as the login result.
        loginStatus.isSuccessStatus -> {
            val user = loginStatus.user ?: return AppResult.Error(-2, "微信登录响应缺少用户信息")
            sessionWriter.save(user)
        }
        loginStatus.isExpired -> AppResult.Error(-2, loginStatus.normalizedMessage.ifEmpty { "微信登录二维码已过期，请刷新后重试" })
        loginStatus.isFailed -> AppResult.Error(-2, loginStatus.normalizedMessage.ifEmpty { "微信登录失败，请重试" })
        else -> null
    }

    // Number of polls that fit into the request's lifetime, capped and at least one.
    private fun pollAttempts(request: WeChatLoginRequest, intervalMs: Long): Int {
        // With expiresIn 120 the timeout is 120000 ms, which gives 240 status polls or 60 scan
        // polls. With expiresIn 0 it is 90000 ms, or 45 scan polls. With expiresIn 1000 it is
        // capped at 600000 ms, or 300 scan polls.
        val timeoutMs = if (request.expiresIn > 0) {
            request.expiresIn * 1_000L
        } else {
            DEFAULT_POLL_TIMEOUT_MS
        }.coerceAtMost(MAX_POLL_TIMEOUT_MS)
        return (timeoutMs / intervalMs).coerceAtLeast(1L).toInt()
    }

    private companion object {
        const val DEFAULT_POLL_TIMEOUT_MS = 90_000L
        const val MAX_POLL_TIMEOUT_MS = 600_000L
        const val STATUS_POLL_INTERVAL_MS = 500L
        const val SCAN_POLL_INTERVAL_MS = 2_000L
    }
}

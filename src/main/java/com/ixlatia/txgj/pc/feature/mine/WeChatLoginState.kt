/*
 * Runs a WeChat QR-code login as Compose state. refreshLoginRequest fetches a login request and
 * moves phase from LoadingQrCode to Ready or Idle; completeQrCodeLogin then waits for the scan
 * confirmation and the login status, passing through Scanned and ConfirmingLogin. Each coroutine
 * captures requestVersion at launch and drops its result once a refresh or deactivate has bumped
 * the counter or isActive returns false. Errors go through handleLoginError, which either fetches
 * a fresh code, with or without a warning, or keeps the current code and shows the message.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.WeChatLoginRequest
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class WeChatLoginState(
    private val loginService: LoginService,
    private val uiScope: CoroutineScope,
    private val actionScope: CoroutineScope,
    private val messageHost: AppMessageHostState,
    private val isActive: () -> Boolean,
) {
    /**
     * The flags below are all derived from phase: Scanned and ConfirmingLogin both make scanned
     * true, but only ConfirmingLogin makes loginWaiting and busy true.
     */
    var phase by mutableStateOf<WeChatLoginPhase>(WeChatLoginPhase.Idle)
        private set
    var loginRequest by mutableStateOf(WeChatLoginRequest())
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    val requestLoading: Boolean
        get() = phase == WeChatLoginPhase.LoadingQrCode
    val loginWaiting: Boolean
        get() = phase == WeChatLoginPhase.ConfirmingLogin
    val scanned: Boolean
        get() = phase == WeChatLoginPhase.Scanned || phase == WeChatLoginPhase.ConfirmingLogin
    val busy: Boolean
        get() = requestLoading || loginWaiting
    val canAutoRefresh: Boolean
        get() = phase == WeChatLoginPhase.Ready

    private var requestJob: Job? = null
    private var qrCodeJob: Job? = null
    /**
     * Set once the scan has been confirmed, so a repeated completeQrCodeLogin in the same attempt
     * skips the scan wait and goes straight to the login status; resetAttempt clears it.
     */
    private var callbackCompleted = false

    // Bumped on every new request so results of older attempts are ignored.
    private var requestVersion = 0

    fun activate() {
        if (!isActive()) return
        errorMessage = null
        refreshLoginRequest(showError = false)
    }

    fun deactivate() {
        // Bumping the version first makes every in-flight result fail isCurrentAttempt before the
        // jobs are cancelled and the state is cleared.
        requestVersion++
        requestJob?.cancel()
        requestJob = null
        resetAttempt()
        loginRequest = WeChatLoginRequest()
        phase = WeChatLoginPhase.Idle
        errorMessage = null
    }

    fun clearError() {
        errorMessage = null
    }

    fun refreshLoginRequest(showError: Boolean = true) {
        if (!isActive() || requestLoading) return
        requestVersion++
        val version = requestVersion
        requestJob?.cancel()
        // Setting LoadingQrCode before launch makes a repeated call fail the requestLoading guard
        // at once, even before the coroutine has started.
        phase = WeChatLoginPhase.LoadingQrCode
        val job = uiScope.launch {
            resetAttempt()
            loginRequest = WeChatLoginRequest()
            // resetAttempt has just set phase to readyPhase(), so LoadingQrCode is set again here.
            phase = WeChatLoginPhase.LoadingQrCode
            try {
                when (val result = loginService.createWeChatLoginRequest()) {
                    is AppResult.Success -> {
                        if (!isCurrentAttempt(version)) return@launch
                        loginRequest = result.data
                        errorMessage = null
                        phase = WeChatLoginPhase.Ready
                    }
                    is AppResult.Error -> {
                        if (!isCurrentAttempt(version)) return@launch
                        val message = result.errorMessage()
                        loginRequest = WeChatLoginRequest()
                        errorMessage = message
                        phase = WeChatLoginPhase.Idle
                        if (showError) {
                            messageHost.showMessage(message, AppMessageType.Warning)
                        }
                    }
                }
            } finally {
                // Covers cancellation or an exception from the fetch: if this attempt is still
                // current and still loading, phase falls back to Ready or Idle according to the
                // current request.
                if (isCurrentAttempt(version) && phase == WeChatLoginPhase.LoadingQrCode) {
                    phase = readyPhase()
                }
            }
        }
        requestJob = job
        // The identity check stops a replaced job's late completion from clearing the newer job's
        // reference.
        job.invokeOnCompletion {
            if (requestJob === job) requestJob = null
        }
    }

    fun completeQrCodeLogin(onLoginSuccess: () -> Unit) {
        if (!isActive() || !loginRequest.configured || qrCodeJob?.isActive == true || phase == WeChatLoginPhase.ConfirmingLogin) return
        // The request and version are captured so that a refresh during the wait makes this
        // coroutine's results stale.
        val request = loginRequest
        val version = requestVersion
        val job = uiScope.launch {
            val scanResult = if (callbackCompleted) {
                AppResult.Success(Unit)
            } else {
                // The callback can fire when the code is scanned, before the wait returns, so the
                // UI shows Scanned early.
                loginService.waitForWeChatQrCodeConfirmation(request) {
                    if (isCurrentAttempt(version)) {
                        markScanned()
                    }
                }
            }
            if (!isCurrentAttempt(version)) return@launch
            when (scanResult) {
                is AppResult.Success -> {
                    // Called again in case the callback never fired.
                    markScanned()
                    callbackCompleted = true
                    phase = WeChatLoginPhase.ConfirmingLogin
                    try {
                        when (val loginResult = loginService.waitForWeChatLoginStatus(request)) {
                            is AppResult.Success -> {
                                if (!isCurrentAttempt(version)) return@launch
                                // Success returns phase to Scanned rather than Ready, so the used
                                // code is not offered again while notifyLoginSuccess runs.
                                phase = WeChatLoginPhase.Scanned
                                messageHost.notifyLoginSuccess(loginService, actionScope, onLoginSuccess)
                            }
                            is AppResult.Error -> {
                                if (!isCurrentAttempt(version)) return@launch
                                handleLoginError(loginResult)
                            }
                        }
                    } finally {
                        // Resets phase if the status wait was cancelled or threw while it was
                        // still ConfirmingLogin.
                        if (isCurrentAttempt(version) && phase == WeChatLoginPhase.ConfirmingLogin) {
                            phase = readyPhase()
                        }
                    }
                }
                is AppResult.Error -> handleLoginError(scanResult)
            }
        }
        qrCodeJob = job
        job.invokeOnCompletion {
            if (qrCodeJob === job) qrCodeJob = null
        }
    }

    /**
     * resetAttempt first moves phase off LoadingQrCode, so the requestLoading guard in
     * refreshLoginRequest lets the new fetch through.
     */
    fun cancelLogin() {
        resetAttempt()
        errorMessage = null
        refreshLoginRequest(showError = false)
    }

    private suspend fun handleLoginError(error: AppResult.Error) {
        // Leaving LoadingQrCode and ConfirmingLogin first lets the refresh below pass its guard.
        // That refresh bumps requestVersion, so this login attempt becomes stale.
        phase = readyPhase()
        val message = error.errorMessage()
        when (error.weChatQrCodeErrorAction()) {
            WeChatQrCodeErrorAction.RefreshSilently -> {
                errorMessage = null
                refreshLoginRequest(showError = false)
            }
            WeChatQrCodeErrorAction.RefreshWithMessage -> {
                errorMessage = null
                refreshLoginRequest(showError = false)
                messageHost.showMessage(message, AppMessageType.Warning)
            }
            WeChatQrCodeErrorAction.ShowError -> {
                errorMessage = message
                messageHost.showMessage(message, AppMessageType.Warning)
            }
        }
    }

    /**
     * Resets only the scan and login part of an attempt. requestJob and requestVersion are left
     * untouched.
     */
    private fun resetAttempt() {
        qrCodeJob?.cancel()
        qrCodeJob = null
        phase = readyPhase()
        callbackCompleted = false
    }

    /**
     * A deactivated state counts as stale even if the version still matches.
     */
    private fun isCurrentAttempt(version: Int): Boolean =
        isActive() && version == requestVersion

    private fun markScanned() {
        // A late scan callback must not downgrade a login that is already being confirmed.
        if (phase != WeChatLoginPhase.ConfirmingLogin) {
            phase = WeChatLoginPhase.Scanned
        }
    }

    private fun readyPhase(): WeChatLoginPhase =
        if (loginRequest.configured) WeChatLoginPhase.Ready else WeChatLoginPhase.Idle
}

package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

@Composable
internal fun rememberLoginPanelState(
    loginService: LoginService,
    actionScope: CoroutineScope? = null
): LoginPanelState {
    val scope = rememberCoroutineScope()
    val messageHost = LocalAppMessageHost.current
    // The effective action scope is a key, so passing a different actionScope, or dropping it in
    // favour of the composition scope, builds a new state instead of keeping the old scope.
    return remember(loginService, scope, actionScope ?: scope, messageHost) {
        LoginPanelState(loginService = loginService, scope = scope, actionScope = actionScope ?: scope, messageHost = messageHost)
    }
}

@Composable
internal fun LoginPanelEffects(
    state: LoginPanelState,
    active: Boolean,
    resetOnActivation: Boolean,
    onLoginSuccess: () -> Unit
) {
    // Lets the long-running QR effect below call the latest callback without restarting when the
    // lambda changes.
    val currentOnLoginSuccess by rememberUpdatedState(onLoginSuccess)
    val weChat = state.weChat
    // Any change of state or active runs onDispose first, so deactivate runs on every key change
    // as well as on leaving composition.
    DisposableEffect(state, active) {
        if (active) {
            state.activate(resetOnActivation)
        } else {
            state.deactivate()
        }
        onDispose {
            state.deactivate()
        }
    }
    // Refresh the QR code once after it has been shown for a while.
    LaunchedEffect(state, active, state.loginMethod, weChat.loginRequest, weChat.phase) {
        if (
            active &&
            state.loginMethod == MineLoginMethod.WeChat &&
            weChat.loginRequest.configured &&
            weChat.canAutoRefresh
        ) {
            // Any key change, such as a new request or phase, cancels this wait and starts the
            // 20-second count again.
            delay(20_000L)
            weChat.refreshLoginRequest(false)
        }
    }
    // Restarts for each new QR code and once loading ends. Nothing runs while a request is
    // loading.
    LaunchedEffect(state, active, state.loginMethod, weChat.loginRequest.qrCodeUuid, weChat.requestLoading) {
        if (active && state.loginMethod == MineLoginMethod.WeChat && !weChat.requestLoading) {
            weChat.completeQrCodeLogin(currentOnLoginSuccess)
        }
    }
}

@Composable
internal fun LoginPanelPhoneSection(
    state: LoginPanelState,
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    val phoneState = state.phone
    PhoneLoginSection(
        authMode = phoneState.authMode,
        phone = phoneState.phone,
        password = phoneState.password,
        captcha = phoneState.captcha,
        captchaCode = phoneState.captchaCode,
        errorMessage = phoneState.errorMessage,
        submitting = phoneState.submitting || state.appleBusy,
        captchaLoading = phoneState.captchaLoading,
        onSwitchAuthMode = phoneState::switchAuthMode,
        onPhoneChange = phoneState::updatePhone,
        onPasswordChange = phoneState::updatePassword,
        onCaptchaCodeChange = phoneState::updateCaptchaCode,
        onRefreshCaptcha = phoneState::refreshCaptcha,
        onSubmit = {
            if (!state.appleBusy) {
                // Blocks phone submission while an Apple login is in progress, matching the
                // submitting flag above.
                phoneState.submit(onLoginSuccess)
            }
        },
        modifier = modifier
    )
}

@Composable
internal fun LoginPanelWeChatSection(
    state: LoginPanelState,
    modifier: Modifier = Modifier
) {
    val weChatState = state.weChat
    WeChatLoginSection(
        request = weChatState.loginRequest,
        loginDisabled = state.phone.submitting || weChatState.busy,
        loading = weChatState.requestLoading,
        success = weChatState.scanned,
        errorMessage = weChatState.errorMessage,
        showResult = weChatState.loginWaiting || weChatState.scanned,
        onRefresh = { weChatState.refreshLoginRequest() },
        onCancel = weChatState::cancelLogin,
        modifier = modifier
    )
}

/*
 * Coordinates the login panel's three sign-in routes: a WeChat QR code, a phone form and Apple
 * sign-in through the Mac App Store bridge. LoginPanelState holds the chosen method and the Apple
 * busy flag, and it owns the WeChat and phone sub-states. WeChat is allowed to run only while the
 * panel is active and WeChat is the chosen method. The composables create the state, turn the
 * caller's active flag into activate and deactivate calls, run the QR refresh and completion
 * effects, and bind each sub-state to its section.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.foundation.platform.MacAppStoreBridge
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * The busy flags guard each other: Apple sign-in is refused while the phone form is submitting,
 * and method switches are refused while either is running.
 */
internal class LoginPanelState(
    private val loginService: LoginService,
    private val uiScope: CoroutineScope,
    private val actionScope: CoroutineScope,
    private val messageHost: AppMessageHostState,
) {
    /**
     * Starts on WeChat, and activate(true) sets it back to WeChat.
     */
    var loginMethod by mutableStateOf(MineLoginMethod.WeChat)
        private set

    var appleBusy by mutableStateOf(false)
        private set

    /**
     * A plain field rather than Compose state, so changing it does not recompose anything. It is
     * read through the weChat isActive lambda.
     */
    private var active = false

    /**
     * The lambda is evaluated on each call, so it always sees the current active flag and login
     * method.
     */
    val weChat = WeChatLoginState(
        loginService = loginService,
        uiScope = uiScope,
        actionScope = actionScope,
        messageHost = messageHost,
        isActive = { active && loginMethod == MineLoginMethod.WeChat },
    )

    val phone = PhoneLoginState(
        loginService = loginService,
        uiScope = uiScope,
        actionScope = actionScope,
        messageHost = messageHost,
    )

    fun signInWithApple(onLoginSuccess: () -> Unit) {
        // appleBusy is set synchronously before the launch, so a second tap during a sign-in
        // returns here.
        if (appleBusy || phone.submitting) return

        appleBusy = true
        // Moving to Phone and stopping WeChat first keeps QR polling from running alongside the
        // Apple flow.
        loginMethod = MineLoginMethod.Phone
        weChat.deactivate()
        uiScope.launch {
            try {
                val result = MacAppStoreBridge.perform("apple-login")
                val status = result["status"]?.jsonPrimitive?.content
                // A cancelled status returns quietly, and the finally block still clears
                // appleBusy.
                if (status == "cancelled") return@launch

                // A missing or JSON-null token makes error() throw. The generic catch below shows
                // that exception's message as a warning.
                val identityToken = result["identityToken"]
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?: error("苹果登录响应无效")

                when (val loginResult = loginService.loginByApple(identityToken)) {
                    is AppResult.Success -> messageHost.notifyLoginSuccess(
                        loginService = loginService,
                        actionScope = actionScope,
                        onLoginSuccess = onLoginSuccess,
                    )
                    is AppResult.Error -> messageHost.showMessage(
                        message = loginResult.message,
                        type = AppMessageType.Warning,
                    )
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancelling the coroutine is not reported to the user as a
                // failed login.
                throw error
            } catch (error: Exception) {
                messageHost.showMessage(
                    message = error.message ?: "苹果登录失败，请重试",
                    type = AppMessageType.Warning,
                )
            } finally {
                appleBusy = false
            }
        }
    }

    /**
     * Errors are cleared on every activation. updateWeChatLoginState runs after active is set, so
     * WeChat starts only if it is the chosen method.
     */
    fun activate(resetForm: Boolean) {
        weChat.clearError()
        phone.clearError()
        if (resetForm) {
            phone.resetForm()
            loginMethod = MineLoginMethod.WeChat
        }
        active = true
        updateWeChatLoginState()
    }

    /**
     * loginMethod is left unchanged, so a later activate(false) resumes the same method.
     */
    fun deactivate() {
        active = false
        weChat.deactivate()
        phone.deactivate()
    }

    fun clearError() {
        weChat.clearError()
        phone.clearError()
    }

    fun switchLoginMethod(method: MineLoginMethod) {
        // Also a no-op when the method is already chosen. For example, going from WeChat to Phone
        // clears errors, puts the phone form in Login mode, and then WeChat is deactivated.
        if (phone.submitting || appleBusy || loginMethod == method) return

        loginMethod = method
        clearError()

        if (method == MineLoginMethod.WeChat) {
            phone.deactivate()
        }
        if (method == MineLoginMethod.Phone) {
            phone.switchAuthMode(PhoneAuthMode.Login)
        }
        updateWeChatLoginState()
    }

    private fun updateWeChatLoginState() {
        if (active && loginMethod == MineLoginMethod.WeChat) {
            weChat.activate()
        } else {
            weChat.deactivate()
        }
    }

    /**
     * DesktopBrowser.open returns a Result, and each outcome posts a message through uiScope.
     */
    fun openAgreementUrl(url: String) {
        DesktopBrowser.open(url)
            .onSuccess {
                showUiMessage("已打开系统浏览器", AppMessageType.Success)
            }
            .onFailure { error ->
                showUiMessage(error.message ?: "打开协议失败", AppMessageType.Error)
            }
    }

    private fun showUiMessage(text: String, type: AppMessageType) {
        uiScope.launch {
            messageHost.showMessage(message = text, type = type)
        }
    }
}

@Composable
internal fun rememberLoginPanelState(
    loginService: LoginService,
    actionScope: CoroutineScope? = null
): LoginPanelState {
    val scope = rememberCoroutineScope()
    val messageHost = LocalAppMessageHost.current
    // The effective actionScope is one of the keys, so passing a different scope builds a new
    // state and drops the chosen method and form contents.
    return remember(loginService, scope, actionScope ?: scope, messageHost) {
        LoginPanelState(loginService = loginService, uiScope = scope, actionScope = actionScope ?: scope, messageHost = messageHost)
    }
}

@Composable
internal fun LoginPanelEffects(
    state: LoginPanelState,
    active: Boolean,
    resetOnActivation: Boolean,
    onLoginSuccess: () -> Unit
) {
    // The completion effect does not restart when the callback changes, so it reads the latest
    // callback through this.
    val currentOnLoginSuccess by rememberUpdatedState(onLoginSuccess)
    val weChat = state.weChat
    // When active flips, the old effect's onDispose deactivates before the new one runs, so
    // turning active on gives deactivate and then activate.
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
        // The effect restarts whenever the request or phase changes, which cancels any pending
        // delay. The 20-second timer therefore counts from the most recent change.
        if (
            active &&
            state.loginMethod == MineLoginMethod.WeChat &&
            weChat.loginRequest.configured &&
            weChat.canAutoRefresh
        ) {
            delay(20_000L)
            weChat.refreshLoginRequest(false)
        }
    }
    // A new QR uuid, or the end of request loading, starts a fresh completion call. Leaving WeChat
    // or going inactive cancels the effect.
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
        loading = phoneState.submitting || state.appleBusy,
        captchaLoading = phoneState.captchaLoading,
        onAuthModeChange = phoneState::switchAuthMode,
        onPhoneChange = phoneState::updatePhone,
        onPasswordChange = phoneState::updatePassword,
        onCaptchaCodeChange = phoneState::updateCaptchaCode,
        onRefreshCaptcha = phoneState::refreshCaptcha,
        onSubmit = {
            if (!state.appleBusy) {
                // Submissions are dropped while Apple sign-in is running, which mirrors the
                // phone.submitting check in signInWithApple.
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
        loginRequest = weChatState.loginRequest,
        loading = state.phone.submitting || weChatState.busy,
        qrCodeLoading = weChatState.requestLoading,
        qrCodeScanned = weChatState.scanned,
        errorMessage = weChatState.errorMessage,
        cancelLoginAvailable = weChatState.loginWaiting || weChatState.scanned,
        onRefreshAvailability = { weChatState.refreshLoginRequest() },
        onCancelWeChatLogin = weChatState::cancelLogin,
        modifier = modifier
    )
}

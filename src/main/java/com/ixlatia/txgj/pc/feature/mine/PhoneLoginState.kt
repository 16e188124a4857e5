/*
 * Holds the phone login and registration form as Compose snapshot state, with properties that
 * change only through its own methods. The input setters clean the text and clear any error.
 * submit captures the form, calls LoginService on actionScope, then either raises a success
 * notification or sets an inline error and shows a warning. Registration needs a captcha, which
 * loadCaptcha fetches on uiScope. A version counter lets deactivate or a newer request make an
 * in-flight captcha result be ignored.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PhoneLoginState(
    private val loginService: LoginService,
    private val uiScope: CoroutineScope,
    private val actionScope: CoroutineScope,
    private val messageHost: AppMessageHostState
) {
    var phone by mutableStateOf("")
        private set
    var password by mutableStateOf("")
        private set
    var authMode by mutableStateOf(PhoneAuthMode.Login)
        private set
    var captcha by mutableStateOf<PhoneRegisterCaptchaBean?>(null)
        private set
    var captchaCode by mutableStateOf("")
        private set
    var errorMessage by mutableStateOf<String?>(null)
        private set
    var submitting by mutableStateOf(false)
        private set
    var captchaLoading by mutableStateOf(false)
        private set

    /**
     * Every captcha load and every deactivate raises this counter. A launched load keeps its own
     * copy and applies its result only while the two still match.
     */
    private var captchaRequestVersion = 0
    private var captchaRequestJob: Job? = null

    /**
     * Phone and the current captcha are kept, so the entered number stays and a captcha that is
     * still usable need not be fetched again.
     */
    fun resetForm() {
        authMode = PhoneAuthMode.Login
        password = ""
        captchaCode = ""
        errorMessage = null
    }

    /**
     * The version is bumped before the job is cancelled, so the job's finally block sees a
     * mismatch and leaves captchaLoading and captchaRequestJob for this method to reset.
     */
    fun deactivate() {
        captchaRequestVersion += 1
        captchaRequestJob?.cancel()
        captchaRequestJob = null
        captchaLoading = false
    }

    fun clearError() {
        errorMessage = null
    }

    fun updatePhone(value: String) {
        // Keeps only digits and caps them at 11, so "138-0013-8000 9" becomes "13800138000".
        phone = value.filter { it.isDigit() }.take(11)
        errorMessage = null
    }

    fun updatePassword(value: String) {
        password = value
        errorMessage = null
    }

    fun updateCaptchaCode(value: String) {
        // Trims and caps at 8 characters, so " ab12 " becomes "ab12".
        captchaCode = value.trim().take(8)
        errorMessage = null
    }

    fun refreshCaptcha() {
        loadCaptcha(clearErrorOnSuccess = true)
    }

    fun switchAuthMode(mode: PhoneAuthMode) {
        authMode = mode
        errorMessage = null
        // Fetches a captcha only when entering Register without one that isUsable accepts.
        // Switching to Login never fetches one.
        if (mode == PhoneAuthMode.Register && captcha?.isUsable() != true) {
            refreshCaptcha()
        }
    }

    fun submit(onLoginSuccess: () -> Unit) {
        // While a submission is running, further calls do nothing.
        if (submitting) {
            return
        }
        // The fields are read before launching, so edits made during the request don't change what
        // is sent.
        val submittedMode = authMode
        val submittedPhone = phone
        val submittedPassword = password
        // With no captcha loaded, the id sent is an empty string.
        val submittedCaptchaId = captcha?.normalizedCaptchaId.orEmpty()
        val submittedCaptchaCode = captchaCode
        submitting = true
        actionScope.launch {
            errorMessage = null
            val result = try {
                when (submittedMode) {
                    PhoneAuthMode.Login -> loginService.loginByPhone(
                        phone = submittedPhone,
                        password = submittedPassword
                    )

                    PhoneAuthMode.Register -> loginService.registerByPhone(
                        phone = submittedPhone,
                        password = submittedPassword,
                        captchaId = submittedCaptchaId,
                        captchaCode = submittedCaptchaCode
                    )
                }
            } finally {
                // Putting this in finally clears the flag even when the call throws or the
                // coroutine is cancelled.
                submitting = false
            }
            when (result) {
                is AppResult.Success -> {
                    if (submittedMode == PhoneAuthMode.Register) {
                        // The server takes a captcha for one registration only, so the used one is
                        // dropped and the next registration fetches a fresh one.
                        captcha = null
                        captchaCode = ""
                    }
                    val successMessage = when (submittedMode) {
                        PhoneAuthMode.Login -> "登录成功"
                        PhoneAuthMode.Register -> "注册成功"
                    }
                    messageHost.notifyLoginSuccess(
                        loginService = loginService,
                        actionScope = actionScope,
                        onLoginSuccess = onLoginSuccess,
                        successMessage = successMessage
                    )
                }

                is AppResult.Error -> {
                    val message = result.errorMessage()
                    errorMessage = message
                    // A failed registration discards the captcha and fetches a new one. Passing
                    // false keeps the error just set visible after the new captcha arrives.
                    if (submittedMode == PhoneAuthMode.Register) {
                        captcha = null
                        captchaCode = ""
                        loadCaptcha(clearErrorOnSuccess = false)
                    }
                    messageHost.showMessage(message, AppMessageType.Warning)
                }
            }
        }
    }

    private fun loadCaptcha(clearErrorOnSuccess: Boolean) {
        // If a load is already running, this returns at once instead of starting a second request.
        if (captchaLoading) {
            return
        }
        captchaRequestVersion += 1
        val requestVersion = captchaRequestVersion
        captchaLoading = true
        captchaRequestJob = uiScope.launch {
            val result = try {
                loginService.getPhoneRegisterCaptcha()
            } finally {
                // Only the current request clears the loading flag and job reference. A superseded
                // one leaves them to whatever replaced it.
                if (requestVersion == captchaRequestVersion) {
                    captchaLoading = false
                    captchaRequestJob = null
                }
            }
            // A newer request or deactivate() has superseded this one; drop its result.
            if (requestVersion != captchaRequestVersion) {
                return@launch
            }
            when (result) {
                is AppResult.Success -> {
                    // Replaces any earlier captcha. captchaCode is left as typed.
                    captcha = result.data
                    if (clearErrorOnSuccess) {
                        errorMessage = null
                    }
                }

                is AppResult.Error -> {
                    val message = result.errorMessage()
                    errorMessage = message
                    messageHost.showMessage(message, AppMessageType.Warning)
                }
            }
        }
    }
}

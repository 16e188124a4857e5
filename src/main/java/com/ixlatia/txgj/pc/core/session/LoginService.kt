/*
 * Entry point for login flows that builds one LoginSessionWriter and shares it with the WeChat and
 * phone helpers, so their logins are stored through the same writer. Apple login calls the auth
 * gateway directly and hands a success to that writer, while WeChat and phone calls are forwarded
 * to the helpers unchanged. Refreshing the current user works from the token in the session
 * snapshot.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AccountGateway
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.core.score.ScoreService

class LoginService(
    private val authGateway: AuthGateway,
    private val accountGateway: AccountGateway,
    private val sessionService: SessionService,
    private val scoreService: ScoreService
) {
    /**
     * Created once per service; both helpers below receive this same instance.
     */
    private val sessionWriter = LoginSessionWriter(sessionService, scoreService)
    private val weChatLoginService = WeChatLoginService(authGateway, sessionWriter)
    private val phoneLoginService = PhoneLoginService(authGateway, sessionWriter)

    val isCredentialPersistenceAvailable: Boolean
        get() = sessionService.observeSession().value.isCredentialPersistenceAvailable

    suspend fun loginByApple(identityToken: String): AppResult<UserProfile> =
        when (val apiResult = authGateway.loginByApple(identityToken)) {
            is AppResult.Success -> sessionWriter.save(apiResult.data)
            is AppResult.Error -> apiResult
        }

    suspend fun createWeChatLoginRequest(): AppResult<WeChatLoginRequest> =
        weChatLoginService.createRequest()

    suspend fun waitForWeChatLoginStatus(request: WeChatLoginRequest): AppResult<UserProfile> =
        weChatLoginService.waitForStatus(request)

    suspend fun waitForWeChatQrCodeConfirmation(
        request: WeChatLoginRequest,
        onQrCodeScanned: () -> Unit
    ): AppResult<Unit> = weChatLoginService.waitForQrCodeConfirmation(request, onQrCodeScanned)

    suspend fun refreshCurrentUser(): AppResult<UserProfile> {
        // The token is captured before the network call, so later steps can tell whether another
        // login or logout replaced it in the meantime.
        val requestToken = sessionService.observeSession().value.token
        // A blank token means there is no session, so this returns code -1 without calling the
        // gateway.
        if (requestToken.isBlank()) {
            return AppResult.Error(-1, "请先登录")
        }
        return when (val apiResult = accountGateway.getCurrentUser(requestToken)) {
            is AppResult.Success -> sessionWriter.save(apiResult.data, expectedToken = requestToken)
            is AppResult.Error -> {
                if (apiResult.isAuthError) {
                    // Only auth errors invalidate the session, and only for requestToken, with
                    // clearWallet passed as the cleanup callback; other errors leave the session
                    // as it is.
                    sessionService.markUnauthorized(
                        requestToken,
                        scoreService::clearWallet
                    )
                }
                apiResult
            }
        }
    }

    suspend fun loginByPhone(phone: String, password: String): AppResult<UserProfile> =
        phoneLoginService.login(phone, password)

    suspend fun getPhoneRegisterCaptcha(): AppResult<PhoneRegisterCaptchaBean> =
        phoneLoginService.getRegisterCaptcha()

    suspend fun registerByPhone(
        phone: String,
        password: String,
        captchaId: String,
        captchaCode: String
    ): AppResult<UserProfile> =
        phoneLoginService.register(
            phone = phone,
            password = password,
            captchaId = captchaId,
            captchaCode = captchaCode
        )
}

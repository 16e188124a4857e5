/*
 * Login and registration calls: phone login with a password, phone signup gated by a captcha id
 * and code, and a WeChat flow whose steps pass values along, from OAuth init to a QR code fetched
 * by auth URL, polling by uuid with the previous status code, a redirect callback with code and
 * state, and a status check by state.
 */
package com.ixlatia.txgj.pc.core.network

interface AuthGateway {
    suspend fun loginByPhone(phone: String, password: String): AppResult<UserBean>
    /**
     * The default fails with code -501, so Apple login works only in implementations that override
     * it.
     */
    suspend fun loginByApple(identityToken: String): AppResult<UserBean> =
        AppResult.Error(-501, "当前环境不支持苹果登录")
    suspend fun getPhoneRegisterCaptcha(): AppResult<PhoneRegisterCaptchaBean>
    suspend fun registerByPhone(
        phone: String,
        password: String,
        captchaId: String,
        captchaCode: String
    ): AppResult<UserBean>
    suspend fun initWeChatOAuth(): AppResult<WeChatOAuthInitResult>
    suspend fun getWeChatOAuthQrCode(authUrl: String): AppResult<WeChatOAuthQrCodeResult>
    suspend fun pollWeChatOAuthQrCode(uuid: String, lastStatusCode: Int?): AppResult<WeChatOAuthQrCodePollResult>
    suspend fun completeWeChatOAuthCallback(
        redirectUri: String,
        code: String,
        state: String
    ): AppResult<Unit>
    suspend fun getWeChatLoginStatus(state: String): AppResult<WeChatLoginStatusResult>
}

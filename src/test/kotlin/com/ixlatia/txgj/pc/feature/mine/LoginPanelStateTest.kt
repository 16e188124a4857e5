/*
 * Runs the login panel's phone and QR flows against a local server started for each test.
 * withPanel starts the server and an account bound to its URL, builds a LoginService and a
 * LoginPanelState on one supervised coroutine scope, runs the test body and then cancels the
 * scope. Submission and captcha loading finish in the background, so the tests drive the panel
 * through its form methods and wait on panel state with awaitUntil; one test swaps registration in
 * the AuthGateway so that it succeeds.
 */
package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.stubs.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking

class LoginPanelStateTest {
    private fun withPanel(
        authGateway: (StandInAccount) -> AuthGateway = { it.gateways },
        block: suspend (StandInAccount, LoginPanelState) -> Unit,
    ) = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                try {
                    // Only the auth gateway can be swapped; the other gateway, the session service
                    // and the score service always come from the account.
                    val loginService = LoginService(authGateway(account), account.gateways, account.sessionService, account.scoreService)
                    // The same scope is passed for both scope parameters.
                    val panel = LoginPanelState(loginService, scope, scope, silentMessageHost())
                    block(account, panel)
                } finally {
                    // Cancelled in finally so panel coroutines stop even when the body throws,
                    // before the account and server close.
                    scope.cancel()
                }
            }
        }
    }

    @Test
    fun `the phone tab checks the number before it asks the server`() = withPanel { account, panel ->
        panel.switchLoginMethod(MineLoginMethod.Phone)
        val phone = panel.phone
        phone.updatePhone("138-0013-8000 ")
        // updatePhone keeps digits only, dropping separators and trailing spaces.
        assertEquals("13800138000", phone.phone)
        phone.updatePhone("1280013800099")
        // Input is cut to the first eleven digits; this number starts with 12 and is refused on
        // submit.
        assertEquals("12800138000", phone.phone)
        phone.updatePassword("secret1")
        phone.submit {}
        // Waits until the panel shows an error and is no longer submitting.
        awaitUntil("phone rejected") { phone.errorMessage != null && !phone.submitting }
        assertEquals("请输入正确的手机号", phone.errorMessage)

        var signedIn = false
        phone.updatePhone("13800138000")
        phone.submit { signedIn = true }
        awaitUntil("login refused") { phone.errorMessage != null && !phone.submitting }
        // A well-formed number reaches the server, which refuses the password; the success
        // callback stays uncalled and no session exists.
        assertEquals("手机号或密码错误", phone.errorMessage)
        assertTrue(!signedIn && !account.sessionService.observeSession().value.isLoggedIn)
    }

    @Test
    fun `registering fetches a captcha and a wrong code brings a fresh one`() = withPanel { _, panel ->
        panel.switchLoginMethod(MineLoginMethod.Phone)
        val phone = panel.phone
        phone.switchAuthMode(PhoneAuthMode.Register)
        // Switching to Register starts the captcha fetch; isUsable marks when it has arrived.
        awaitUntil("captcha loaded") { phone.captcha?.isUsable() == true }
        val first = phone.captcha!!
        // The image comes as a data URI of a PNG.
        assertTrue(first.normalizedImageBase64.startsWith("data:image/png;base64,"))

        phone.updatePhone("13900139000")
        phone.updatePassword("secret1")
        // The stand-in's captchas use no 0 or 1, so this code is always wrong.
        phone.updateCaptchaCode(" 0101 ")
        // The code is trimmed of surrounding spaces.
        assertEquals("0101", phone.captchaCode)
        phone.submit {}
        // A failed registration replaces the captcha and clears the typed code.
        awaitUntil("new captcha") { phone.captcha?.isUsable() == true && phone.captcha != first && !phone.submitting }
        assertEquals("图形验证码错误或已过期", phone.errorMessage)
        assertEquals("", phone.captchaCode)
        assertNotEquals(first.normalizedCaptchaId, phone.captcha!!.normalizedCaptchaId)

        // Back on the login form the captcha is kept, and switching to register again reuses it.
        val second = phone.captcha
        phone.switchAuthMode(PhoneAuthMode.Login)
        phone.switchAuthMode(PhoneAuthMode.Register)
        assertEquals(second, phone.captcha)
        // No new fetch started, so captchaLoading stays false.
        assertTrue(!phone.captchaLoading)
    }

    // The stand-in draws its codes, which a test cannot read, so the registration's answer is stood
    // in for here; the captchas still come from the stand-in.
    private val sentCaptchaIds = mutableListOf<String>()
    private val acceptingRegistration = { account: StandInAccount ->
        object : AuthGateway by account.gateways {
            override suspend fun registerByPhone(phone: String, password: String, captchaId: String, captchaCode: String): AppResult<UserBean> {
                sentCaptchaIds += captchaId
                // Returning a user with a token makes the registration succeed, which signs the
                // session in.
                return AppResult.Success(UserBean(id = 7L, token = "registered"))
            }
        }
    }

    @Test
    fun `the captcha a registration used is not offered to the next one`() = withPanel(acceptingRegistration) { account, panel ->
        panel.switchLoginMethod(MineLoginMethod.Phone)
        val phone = panel.phone
        phone.switchAuthMode(PhoneAuthMode.Register)
        awaitUntil("captcha loaded") { phone.captcha?.isUsable() == true }
        phone.updatePhone("13900139000")
        phone.updatePassword("secret1")
        phone.updateCaptchaCode("ABCD")
        phone.submit {}
        awaitUntil("registered") { account.sessionService.observeSession().value.isLoggedIn }

        phone.switchAuthMode(PhoneAuthMode.Login)
        phone.switchAuthMode(PhoneAuthMode.Register)
        awaitUntil("fresh captcha") { phone.captcha?.isUsable() == true }
        // After a successful registration the captcha it used is dropped and a new one is fetched.
        assertNotEquals(sentCaptchaIds.single(), phone.captcha!!.normalizedCaptchaId)
        assertEquals("", phone.captchaCode)
    }

    @Test
    fun `the QR tab signs in and closes the panel`() = withPanel { account, panel ->
        var signedIn = 0
        // resetForm = true starts the panel afresh, bringing up the QR login.
        panel.activate(resetForm = true)
        awaitUntil("QR shown") { panel.weChat.phase == WeChatLoginPhase.Ready }
        val qr = panel.weChat.loginRequest
        // The callback is registered before the scan, so the login the scan triggers reaches it.
        panel.weChat.completeQrCodeLogin { signedIn++ }
        // Requesting what decodeQr reads from the QR image acts as a phone scanning the code.
        account.get(decodeQr(qr.qrCodeImageBytes))
        awaitUntil("signed in") { signedIn == 1 }
        assertTrue(account.sessionService.observeSession().value.isLoggedIn)
        panel.deactivate()
    }
}

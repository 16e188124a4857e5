/*
 * Checks phone login and registration input locally, sends only normalized values to the auth
 * gateway, and on success stores the returned profile through the session writer. A failed local
 * check returns AppResult.Error with code -1 before any network call, and gateway errors pass
 * through unchanged. Fetching a captcha is a plain pass-through; registration needs the captcha id
 * from it and rejects an empty one.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import kotlin.text.Regex

class PhoneLoginService(
  private val authGateway: AuthGateway,
  private val sessionWriter: LoginSessionWriter,
) {
  suspend fun login(
    phone: String,
    password: String,
  ): AppResult<UserProfile> {
    val normalizedPhone = normalizedPhoneOrNull(phone)
      ?: return AppResult.Error(-1, "请输入正确的手机号")
    if (password.isBlank()) {
      return AppResult.Error(-1, "请输入密码")
    }

    // On success the caller gets whatever save returns, so the save outcome, not the gateway's,
    // becomes the login result.
    return when (val result = authGateway.loginByPhone(normalizedPhone, password)) {
      is AppResult.Success -> sessionWriter.save(result.data)
      is AppResult.Error -> result
    }
  }

  suspend fun getRegisterCaptcha(): AppResult<PhoneRegisterCaptchaBean> {
    return authGateway.getPhoneRegisterCaptcha()
  }

  suspend fun register(
    phone: String,
    password: String,
    captchaId: String,
    captchaCode: String,
  ): AppResult<UserProfile> {
    val normalizedPhone = normalizedPhoneOrNull(phone)
      ?: return AppResult.Error(-1, "请输入正确的手机号")
    val normalizedCaptchaId = captchaId.trim()
    val normalizedCaptchaCode = captchaCode.trim()

    // The password is checked untrimmed, unlike the captcha fields, so a length of 5 or 21 fails;
    // login only rejects a blank password.
    if (password.length !in PasswordLengthRange) {
      return AppResult.Error(-1, "密码长度需为 6-20 位")
    }
    if (normalizedCaptchaId.isEmpty()) {
      return AppResult.Error(-1, "请先获取验证码")
    }
    if (normalizedCaptchaCode.isEmpty()) {
      return AppResult.Error(-1, "请输入图形验证码")
    }

    return when (
      val result = authGateway.registerByPhone(
        normalizedPhone,
        password,
        normalizedCaptchaId,
        normalizedCaptchaCode,
      )
    ) {
      is AppResult.Success -> sessionWriter.save(result.data)
      is AppResult.Error -> result
    }
  }

  // Keeps only the digits and accepts them if they form a mainland mobile number.
  private fun normalizedPhoneOrNull(input: String): String? {
    // Formatting is dropped, so "138-1234-5678" becomes "13812345678" and matches, while "+86
    // 138…" leaves 13 digits and fails.
    val digits = input.filter(Char::isDigit)
    return digits.takeIf { PhoneRegex.matches(it) }
  }

  private companion object {
    private val PhoneRegex = Regex("^1[3-9]\\d{9}$")
    private val PasswordLengthRange = 6..20
  }
}

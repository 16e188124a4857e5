/*
 * Holds a phone-registration captcha reply and exposes trimmed, non-null image and id strings.
 */
package com.ixlatia.txgj.pc.core.network

data class PhoneRegisterCaptchaBean(
    private val imageBase64: String? = null,
    private val expireSeconds: Int = 0,
    private val captchaId: String? = null,
) {
    val normalizedImageBase64: String
        get() = imageBase64?.trim().orEmpty()

    val normalizedCaptchaId: String
        get() = captchaId?.trim().orEmpty()

    fun isUsable(): Boolean {
        // Whitespace-only values count as missing because both getters trim first.
        return normalizedImageBase64.isNotEmpty() && normalizedCaptchaId.isNotEmpty()
    }
}

/*
 * Serializable captcha payload; every field has a default, so missing JSON keys still decode.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class PhoneRegisterCaptchaDto(
    val imageBase64: String? = null,
    val expireSeconds: Int = 0,
    val captchaId: String? = null,
)

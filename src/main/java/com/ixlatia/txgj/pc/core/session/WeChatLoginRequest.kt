/*
 * Carries QR login data whose fields default to empty, so configured stays false until url and
 * state are both non-blank.
 */
package com.ixlatia.txgj.pc.core.session

data class WeChatLoginRequest(
    val url: String = "",
    val qrCodeImageBytes: ByteArray = byteArrayOf(),
    val qrCodeUuid: String = "",
    val redirectUri: String = "",
    val state: String = "",
    val expiresIn: Int = 0
) {
    val configured: Boolean
        get() = url.isNotBlank() && state.isNotBlank()
}

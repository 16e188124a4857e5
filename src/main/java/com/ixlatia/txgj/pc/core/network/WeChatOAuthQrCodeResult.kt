/*
 * Carries the QR image bytes, empty by default, plus a uuid and redirect URI read back trimmed.
 */
package com.ixlatia.txgj.pc.core.network

data class WeChatOAuthQrCodeResult(
    val imageBytes: ByteArray = ByteArray(0),
    private val uuid: String,
    private val redirectUri: String
) {
    val normalizedUuid: String
        get() = uuid.trim()

    val normalizedRedirectUri: String
        get() = redirectUri.trim()
}

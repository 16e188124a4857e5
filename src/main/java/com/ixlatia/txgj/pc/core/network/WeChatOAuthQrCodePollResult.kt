/*
 * Reads a QR-code poll by its status code: 405 with a non-blank code confirms, 404 means scanned,
 * 403 cancelled and 402 expired.
 */
package com.ixlatia.txgj.pc.core.network

data class WeChatOAuthQrCodePollResult(
    val statusCode: Int,
    private val code: String = ""
) {
    val normalizedCode: String
        get() = code.trim()

    val isConfirmed: Boolean
        get() = statusCode == 405 && normalizedCode.isNotEmpty()

    val isScanned: Boolean
        get() = statusCode == 404

    val isCancelled: Boolean
        get() = statusCode == 403

    val isExpired: Boolean
        get() = statusCode == 402

    /**
     * True only for the scanned and cancelled states.
     */
    val shouldSendAsLastStatus: Boolean
        get() = isScanned || isCancelled

    companion object
}

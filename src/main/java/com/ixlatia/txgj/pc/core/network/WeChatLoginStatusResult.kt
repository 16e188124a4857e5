/*
 * Wraps a WeChat login poll response, and every status check compares the trimmed, lowercased
 * status, so " Success " counts as success.
 */
package com.ixlatia.txgj.pc.core.network

import java.util.Locale

data class WeChatLoginStatusResult(
    private val status: String = "pending",
    val user: UserBean? = null,
    private val message: String? = null
) {
    /**
     * Locale.ROOT keeps the lowercasing the same on every device locale.
     */
    val normalizedStatus: String
        get() = status.trim().lowercase(Locale.ROOT)

    val normalizedMessage: String
        get() = message?.trim().orEmpty()

    val isSuccessStatus: Boolean
        get() = normalizedStatus == "success"

    val isExpired: Boolean
        get() = normalizedStatus == "expired"

    val isFailed: Boolean
        get() = normalizedStatus == "failed"

    private companion object
}

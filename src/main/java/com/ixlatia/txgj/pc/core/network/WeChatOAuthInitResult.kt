/*
 * Exposes the state and auth URL trimmed of whitespace, and the expiry clamped so a negative value
 * reads as 0.
 */
package com.ixlatia.txgj.pc.core.network

/**
 * 微信 OAuth 登录初始化结果，返回 state 和授权页 URL。
 */
data class WeChatOAuthInitResult(
    private val state: String = "",
    private val authUrl: String = "",
    private val expiresIn: Int = 0
) {
    val normalizedState: String
        get() = state.trim()

    val normalizedAuthUrl: String
        get() = authUrl.trim()

    val safeExpiresIn: Int
        get() = expiresIn.coerceAtLeast(0)
}

/*
 * Builds the OAuth callback URL from the redirect URI, code and state, sends it as a GET through
 * the gateway's client, and maps the HTTP status to a result.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import io.ktor.client.request.get
import io.ktor.http.isSuccess
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

internal class CompleteWeChatOAuthCallback(
    private val normalizedRedirectUri: String,
    private val gateway: KtorAuthGateway,
    private val normalizedCode: String,
    private val normalizedState: String,
) {
    suspend operator fun invoke(): AppResult<Unit> {
        val callbackUrl = buildString {
            append(normalizedRedirectUri)
            append(if (normalizedRedirectUri.contains('?')) '&' else '?')
            append("code=")
            append(URLEncoder.encode(normalizedCode, StandardCharsets.UTF_8))
            append("&state=")
            append(URLEncoder.encode(normalizedState, StandardCharsets.UTF_8))
        }
        val response = gateway.client.get(callbackUrl)
        // Only a 2xx status counts as success, and the response body is never read.
        return if (response.status.isSuccess()) {
            AppResult.Success(Unit)
        } else {
            AppResult.Error(
                response.status.value,
                "微信登录服务暂不可用，请稍后刷新二维码重试",
            )
        }
    }
}

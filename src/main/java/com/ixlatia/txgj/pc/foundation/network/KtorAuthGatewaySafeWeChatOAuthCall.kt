package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

// A non-2xx WeChat OAuth response becomes an error before the body is parsed.
private suspend fun KtorAuthGateway.safeWeChatOAuthCall(
    block: suspend () -> HttpResponse,
    parse: suspend (HttpResponse) -> HttpResult<Any?>,
): AppResult<Any?> {
    // block runs once and its response is checked before any parsing.
    val response = block()
    if (!response.status.isSuccess()) {
        // The HTTP status code becomes the error code, and parse is never called.
        return AppResult.Error(response.status.value, "微信登录服务暂不可用，请稍后刷新二维码重试")
    }
    return parse(response).toAppResult()
}

/*
 * Wraps a Ktor HttpClient for POST calls to a business base URL, adding a token header and turning
 * each HttpResult envelope or thrown exception into an AppResult. postJson runs the request inside
 * safeCall, which decodes the envelope through toAppResult and delegates exception handling to
 * executeNetworkCall. On failure, the cause chain is searched for an I/O or timeout error, which
 * picks the log level and the message shown to users.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The base URL is read on every busUrl call, so a changed provider value applies to later
 * requests.
 */
abstract class KtorGateway(
    internal val client: HttpClient,
    private val tokenProvider: () -> String?,
    private val baseUrlProvider: () -> String = { ServerAddresses.bus },
) {
    internal fun HttpRequestBuilder.appendToken(value: String? = null) {
        // An explicit value takes priority over tokenProvider, even when blank: "  " trims to
        // empty and no header is sent.
        val token = (value ?: tokenProvider()).orEmpty().trim()
        if (token.isNotEmpty()) header("token", token)
    }

    /**
     * Posts body as JSON to a business endpoint and decodes the HttpResult envelope of T.
     */
    internal suspend inline fun <reified T> postJson(path: String, body: Any, token: String?): AppResult<T> =
        safeCall {
            client.post(busUrl(path)) {
                appendToken(token)
                header("Content-Type", ContentType.Application.Json.toString())
                setBody(body)
            }.body<HttpResult<T>>()
        }

    // Unlike postJson this is not wrapped in safeCall, so exceptions reach the caller and the
    // envelope is returned undecoded.
    protected suspend fun postTextToImageTask(path: String, token: String?, request: TextToImageRequestDto): HttpResult<ModelTaskSubmitResultDto> {
        val response = client.post(busUrl(path)) {
            appendToken(token)
            header("Content-Type", ContentType.Application.Json.toString())
            setBody(request)
        }
        return response.body()
    }

    internal suspend fun <T> safeCall(emptySuccessValue: T? = null, block: suspend () -> HttpResult<T>): AppResult<T> =
        executeNetworkCall { block().toAppResult(emptySuccessValue) }

    protected suspend fun <T> executeNetworkCall(
        logMessage: String = "网络请求失败",
        fallbackMessage: String = "网络请求失败",
        block: suspend () -> AppResult<T>,
    ): AppResult<T> {
        return try {
            block()
        } catch (throwable: Exception) {
            // Cancellation is checked before logging and wrapping, so a cancelled coroutine is not
            // reported as code -1.
            throwable.rethrowIfCancellation()
            logNetworkFailure(logMessage, throwable)
            AppResult.Error(-1, throwable.userFacingNetworkMessage(fallbackMessage))
        }
    }

    // A non-zero code keeps the server's code; code 0 with null result falls back to
    // emptySuccessValue, so result null with Unit gives Success(Unit), while both null give
    // Error(-1).
    internal fun <T> HttpResult<T>.toAppResult(emptySuccessValue: T? = null): AppResult<T> =
        if (code != 0) AppResult.Error(code, message.orFallback("请求失败"))
        else (result ?: emptySuccessValue)?.let { AppResult.Success(it) }
            ?: AppResult.Error(-1, message.orFallback("响应数据为空"))

    protected fun logNetworkFailure(message: String, error: Throwable) {
        val network = error.networkCause()
        if (network != null) {
            // Network failures are logged as warnings without a stack trace; anything else is
            // logged as an error with its trace.
            logger.warn("$message：${error.userFacingNetworkMessage()} (${network::class.java.simpleName})")
        } else {
            logger.error(message, error)
        }
    }

    protected fun Throwable.userFacingNetworkMessage(fallback: String = "网络请求失败"): String {
        val network = networkCause() ?: return message.orFallback(fallback)
        // The specific IOException subclasses are matched before IOException itself, since they
        // would otherwise fall into the general branch.
        return when (network) {
            is NoRouteToHostException -> "网络不可达，请检查网络连接或代理设置后重试"
            is UnknownHostException -> "无法解析服务器地址，请检查网络或 DNS 设置后重试"
            is ConnectException -> "无法连接服务器，请检查网络连接后重试"
            is SocketTimeoutException -> "网络请求超时，请稍后重试"
            is IOException -> "网络连接异常，请检查网络后重试"
            else -> fallback
        }
    }

    // First throwable in the cause chain that is an I/O error or a timeout.
    private fun Throwable.networkCause(): Throwable? =
        generateSequence(this) { it.cause }.firstOrNull {
            // Matching by class name also catches timeout exceptions that are not IOExceptions;
            // those reach the else branch above.
            it is IOException || it::class.java.simpleName.contains("Timeout", ignoreCase = true)
        }

    protected fun String?.orFallback(fallback: String): String = if (isNullOrBlank()) fallback else this
    // All leading slashes are stripped and nothing else is inserted, so "/api/x" is appended to
    // the base URL as "api/x".
    internal fun busUrl(path: String): String = "${baseUrlProvider()}${path.trimStart('/')}"

    internal fun fileServerUrl(path: String): String = "${ServerAddresses.files}${path.trimStart('/')}"

    protected companion object {
        private val logger: Logger = LoggerFactory.getLogger(KtorGateway::class.java)
    }
}

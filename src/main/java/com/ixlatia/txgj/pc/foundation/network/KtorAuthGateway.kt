/*
 * Implements the authentication gateway over a Ktor HttpClient. Phone, password and Apple logins
 * and phone registration send form fields to business-server paths, then map a decoded HttpResult
 * envelope into domain beans, passing errors through unchanged. The WeChat methods each cover one
 * step of a QR-code login: init, fetching the QR code from the auth URL, polling its status,
 * hitting the callback with code and state, and reading the login status by state. Responses read
 * straight from the WeChat hosts go through readLimitedBytes, which caps each body at 1 MiB.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AuthGateway
import com.ixlatia.txgj.pc.core.network.PhoneRegisterCaptchaBean
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.network.WeChatLoginStatusResult
import com.ixlatia.txgj.pc.core.network.WeChatOAuthInitResult
import com.ixlatia.txgj.pc.core.network.WeChatOAuthQrCodePollResult
import com.ixlatia.txgj.pc.core.network.WeChatOAuthQrCodeResult
import com.ixlatia.txgj.pc.foundation.config.ServerAddresses
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.submitForm
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.parameters
import io.ktor.utils.io.readRemaining
import kotlinx.coroutines.delay
import kotlinx.io.readByteArray
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.net.URI
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The default base URL is a lambda, so ServerAddresses.bus is read each time it is called, not
 * once at construction.
 */
class KtorAuthGateway(
    client: HttpClient,
    tokenProvider: () -> String?,
    baseUrlProvider: () -> String = { ServerAddresses.bus },
) : KtorGateway(client, tokenProvider, baseUrlProvider), AuthGateway {

    override suspend fun loginByApple(identityToken: String): AppResult<UserBean> {
        return when (
            val result = safeCall {
                client.submitForm(
                    url = busUrl("user/loginByApple"),
                    formParameters = parameters {
                        append("identityToken", identityToken)
                    }
                ).body<HttpResult<UserDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun loginByPhone(phone: String, password: String): AppResult<UserBean> {
        return when (
            val result = safeCall {
                client.submitForm(
                    url = busUrl("user/loginByPhone"),
                    formParameters = parameters {
                        append("phone", phone)
                        append("password", password)
                    }
                ).body<HttpResult<UserDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // Posts with no form body and maps the decoded captcha payload the same way as the login
    // calls.
    override suspend fun getPhoneRegisterCaptcha(): AppResult<PhoneRegisterCaptchaBean> {
        return when (
            val result = safeCall {
                client.post(busUrl("user/getPhoneRegisterCaptcha")).body<HttpResult<PhoneRegisterCaptchaDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun registerByPhone(
        phone: String,
        password: String,
        captchaId: String,
        captchaCode: String
    ): AppResult<UserBean> {
        return when (
            val result = safeCall {
                client.submitForm(
                    url = busUrl("user/registerByPhone"),
                    formParameters = parameters {
                        append("phone", phone)
                        append("password", password)
                        append("captchaId", captchaId)
                        append("captchaCode", captchaCode)
                    }
                ).body<HttpResult<UserDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // Uses safeWeChatOAuthCall rather than safeCall so that failures carry the WeChat-specific log
    // and user messages.
    override suspend fun initWeChatOAuth(): AppResult<WeChatOAuthInitResult> {
        return when (
            val result = safeWeChatOAuthCall(
                { client.get(busUrl("wechat/oauth/init")) }
            ) { response ->
                response.body<HttpResult<WeChatOAuthInitResultDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    override suspend fun getWeChatOAuthQrCode(authUrl: String): AppResult<WeChatOAuthQrCodeResult> {
        // The auth URL must match WeChatOAuthAuthUri, may carry a query, and may only have the
        // fragment "wechat_redirect"; otherwise the method returns error -1 before making any
        // request.
        val normalizedAuthUrl = authUrl.normalizedUrlMatching(
            expected = WeChatOAuthAuthUri,
            allowQuery = true,
            allowedFragment = "wechat_redirect"
        )
            ?: return AppResult.Error(-1, "微信登录授权地址无效")
        // 授权地址追加 f=xml 取得二维码 uuid，再下载二维码图片；最多尝试 3 次，两次之间等待 800 毫秒。
        var lastError: Throwable? = null
        // Keeps the last image-download error so it wins over the generic message. Example:
        // attempt 0 fails on the image and attempts 1 and 2 throw, so the exception is logged and
        // the attempt-0 image error is returned.
        var lastApiError: AppResult.Error? = null
        repeat(3) { attemptIndex ->
            try {
                val qrUuidXml = client.get(normalizedAuthUrl.weChatQrXmlUrl()).readLimitedText(1024 * 1024)
                val qrCode = parseWeChatQrCode(qrUuidXml)
                val uuid = qrCode.normalizedUuid
                // An empty uuid returns at once without retrying, since repeating the same parse
                // would not help.
                if (uuid.isEmpty()) {
                    return AppResult.Error(-1, "微信登录二维码信息为空")
                }
                when (val imageResult = fetchWeChatQrCodeImage(uuid)) {
                    is AppResult.Success -> return AppResult.Success(qrCode.copy(imageResult.data))
                    is AppResult.Error -> {
                        lastApiError = imageResult
                        // On the third attempt (index 2) the image error is returned directly,
                        // with no warning and no wait.
                        if (attemptIndex >= 2) return imageResult
                        logger.warn("微信登录二维码图片获取失败，准备重试")
                        delay(800)
                    }
                }
            } catch (error: Exception) {
                // Cancellation must propagate; otherwise a cancelled coroutine would be counted as
                // a failed attempt and retried.
                rethrowIfCancellation(error)
                lastError = error
                // No delay follows the last attempt, so a final failure returns without waiting.
                if (attemptIndex < 2) {
                    logger.warn("微信登录二维码获取失败，准备重试")
                    delay(800)
                }
            }
        }
        lastError?.let { logNetworkFailure("微信登录二维码获取失败", it) }
        return lastApiError ?: AppResult.Error(
            -1,
            lastError?.userFacingNetworkMessage("微信登录服务暂不可用，请稍后刷新二维码重试")
                ?: "微信登录服务暂不可用，请稍后刷新二维码重试"
        )
    }

    override suspend fun pollWeChatOAuthQrCode(
        uuid: String,
        lastStatusCode: Int?
    ): AppResult<WeChatOAuthQrCodePollResult> {
        // A uuid made only of spaces trims to empty and fails before any network call.
        val normalizedUuid = uuid.trim()
        if (normalizedUuid.isEmpty()) {
            return AppResult.Error(-1, "微信登录二维码状态为空")
        }
        return try {
            val pollUrl = buildString {
                append(ServerAddresses.weChat("https://long.open.weixin.qq.com/connect/l/qrconnect"))
                append("?uuid=")
                // The uuid is form-encoded, and "last" is added only when a previous code exists.
                // Example: uuid "ab c" with lastStatusCode 404 gives "?uuid=ab+c&last=404".
                append(URLEncoder.encode(normalizedUuid, StandardCharsets.UTF_8))
                if (lastStatusCode != null) {
                    append("&last=")
                    append(lastStatusCode)
                }
            }
            val script = client.get(pollUrl).readLimitedText(1024 * 1024)
            AppResult.Success(parseWeChatQrCodePollResult(script))
        } catch (error: Exception) {
            rethrowIfCancellation(error)
            // 轮询失败时返回 408 状态，由调用方继续轮询。
            logger.warn("微信登录二维码状态轮询未返回，继续等待")
            // Every non-cancellation failure, including an oversized body or a parse error,
            // becomes a Success with code 408, so a polling loop keeps going instead of stopping.
            AppResult.Success(WeChatOAuthQrCodePollResult(408))
        }
    }

    override suspend fun completeWeChatOAuthCallback(
        redirectUri: String,
        code: String,
        state: String
    ): AppResult<Unit> {
        // The redirect must match WeChatOAuthCallbackUri with no query, because code and state are
        // added here as query parameters.
        val normalizedRedirectUri = redirectUri.normalizedUrlMatching(
            expected = WeChatOAuthCallbackUri,
            allowQuery = false
        )
            ?: return AppResult.Error(-1, "微信登录回调地址无效")
        val normalizedCode = code.trim()
        val normalizedState = state.trim()
        if (normalizedCode.isEmpty() || normalizedState.isEmpty()) {
            return AppResult.Error(-1, "微信登录回调参数为空")
        }
        return executeNetworkCall("微信登录回调请求失败", "微信登录服务暂不可用，请稍后刷新二维码重试") {
            client.get(normalizedRedirectUri) {
                url {
                    parameters.append("code", normalizedCode)
                    parameters.append("state", normalizedState)
                }
            }
            // The response body is never read; reaching this line counts as success.
            AppResult.Success(Unit)
        }
    }

    override suspend fun getWeChatLoginStatus(state: String): AppResult<WeChatLoginStatusResult> {
        val normalizedState = state.trim()
        if (normalizedState.isEmpty()) {
            return AppResult.Error(-1, "微信登录状态为空")
        }
        return when (
            val result = safeWeChatOAuthCall(
                {
                    client.get(busUrl("wechat/oauth/status")) {
                        url {
                            parameters.append("state", normalizedState)
                        }
                    }
                }
            ) { response ->
                response.body<HttpResult<WeChatLoginStatusResultDto>>()
            }
        ) {
            is AppResult.Success -> AppResult.Success(result.data.toDomain())
            is AppResult.Error -> result
        }
    }

    // Splits sending the request from decoding it, so each caller picks its own body type while
    // both steps and the envelope conversion run under the same WeChat error messages.
    private suspend fun <T> safeWeChatOAuthCall(
        block: suspend () -> HttpResponse,
        parse: suspend (HttpResponse) -> HttpResult<T>
    ): AppResult<T> {
        return executeNetworkCall("微信登录请求失败", "微信登录服务暂不可用，请稍后刷新二维码重试") {
            parse(block()).toAppResult()
        }
    }

    private fun String.weChatQrXmlUrl(): String {
        // The fragment is dropped first, since anything after "#" would not reach the server.
        val withoutFragment = substringBefore('#')
        val separator = if (withoutFragment.contains('?')) "&" else "?"
        // Example: "…/qrconnect?appid=x#wechat_redirect" becomes
        // "…/qrconnect?appid=x&f=xml&ts=1700000000000". The timestamp keeps each request URL
        // distinct.
        return withoutFragment + separator + "f=xml&ts=" + System.currentTimeMillis()
    }

    private suspend fun fetchWeChatQrCodeImage(uuid: String): AppResult<ByteArray> {
        // Runs with executeNetworkCall's default messages, and getWeChatOAuthQrCode decides
        // whether to retry.
        return executeNetworkCall {
            AppResult.Success(
                client.get(ServerAddresses.weChat("https://open.weixin.qq.com/connect/qrcode/$uuid"))
                    .readLimitedBytes(1024 * 1024)
            )
        }
    }

    // Decodes as UTF-8 after the size cap, so text is bounded by bytes, not characters.
    private suspend fun HttpResponse.readLimitedText(maxBytes: Int): String {
        return readLimitedBytes(maxBytes).toString(StandardCharsets.UTF_8)
    }

    internal suspend fun HttpResponse.readLimitedBytes(maxBytes: Int): ByteArray {
        val channel = bodyAsChannel()
        // Reads one byte past the limit so that overflow shows up. With maxBytes 1048576, a body
        // of exactly 1048576 bytes passes and one of 1048577 throws.
        val packet = channel.readRemaining(maxBytes.toLong() + 1L)
        val bytes = packet.readByteArray()
        if (bytes.size > maxBytes) {
            val error = IllegalStateException("微信登录响应数据过大")
            // Cancels the channel so that the rest of an oversized body is not downloaded before
            // the exception propagates.
            channel.cancel(error)
            throw error
        }
        return bytes
    }

    private companion object {
        val logger: Logger = LoggerFactory.getLogger(KtorAuthGateway::class.java)
        /**
         * Both URIs are getters, so each access builds them again from the current
         * ServerAddresses.weChat result.
         */
        val WeChatOAuthAuthUri: URI get() = URI(ServerAddresses.weChat("https://open.weixin.qq.com/connect/qrconnect"))
        val WeChatOAuthCallbackUri: URI get() = URI(ServerAddresses.weChat("https://auth.example/wechat/oauth/callback"))
    }
}

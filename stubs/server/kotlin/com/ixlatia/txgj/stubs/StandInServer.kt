// Stand-in, not the real service: a small local HTTP server that replaces the program's business
// server (https://bus.example/), its file server (https://files.example/) and WeChat's QR sign-in
// hosts (open.weixin.qq.com, long.open.weixin.qq.com, and the auth.example callback), all on one
// address. State lives in memory only. Start: mvn -q test-compile exec:java@stand-in
// (port: -Dtxgj.stub.port or TXGJ_STUB_PORT, default 18080, bound to 127.0.0.1).
package com.ixlatia.txgj.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tests may start it in-process with port 0 and point the program at [baseUrl]. With
 * [latestVersionCode] set, app/checkVersion reports that version as newer.
 */
class StandInServer(
    port: Int = 0,
    private val latestVersionCode: Int? = (System.getProperty("txgj.stub.latestVersionCode")
        ?: System.getenv("TXGJ_STUB_LATEST_VERSION_CODE"))?.trim()?.toIntOrNull(),
) : AutoCloseable {
    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "stand-in-server").apply { isDaemon = true }
    }
    private val accounts = StandInAccounts()
    private val files = StandInFiles(accounts)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** Texts received by feedBack/add, oldest first. */
    val feedback: List<String> get() = synchronized(this) { accounts.feedback.toList() }

    init {
        server.executor = executor
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start(): StandInServer = apply { server.start() }

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val request = StubRequest(exchange, port)
            // One lock for all state keeps the in-memory maps consistent; every answer is quick.
            synchronized(this) { route(request) }
        } catch (error: Exception) {
            StubResponse.fail(error.message ?: "服务器内部错误", code = -1)
        }
        exchange.use {
            it.responseHeaders.set("Content-Type", response.contentType)
            it.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
            if (response.body.isNotEmpty()) it.responseBody.use { out -> out.write(response.body) }
        }
    }

    private fun route(request: StubRequest): StubResponse {
        val path = request.path.trimStart('/')
        return when ("${request.method} $path") {
            "POST user/loginByPhone" -> accounts.loginByPhone(request)
            "POST user/getPhoneRegisterCaptcha" -> accounts.phoneRegisterCaptcha()
            "POST user/registerByPhone" -> accounts.registerByPhone(request)
            "POST user/loginByApple" -> accounts.loginByApple(request)
            "GET wechat/oauth/init" -> accounts.initWeChatOAuth(request)
            "GET wechat/oauth/status" -> accounts.weChatLoginStatus(request)
            "GET connect/qrconnect" -> accounts.weChatQrConnect(request)
            "GET connect/l/qrconnect" -> accounts.weChatQrPoll(request)
            "GET stub/scan" -> accounts.weChatQrScan(request)
            "GET wechat/oauth/callback" -> accounts.weChatCallback(request)
            "POST user/getCurrentUser" -> accounts.withUser(request) { user ->
                StubResponse.ok(accounts.userJson(user, request.token.orEmpty()))
            }
            "GET usage/get" -> accounts.withUser(request) { StubResponse.ok(accounts.usageJson(it)) }
            "POST user/cancelAccount" -> accounts.cancelAccount(request)
            "GET vipPrice/getAll" -> StubResponse.ok(accounts.vipPrices())
            "GET scorePrice/getAll" -> StubResponse.ok(accounts.scorePrices())
            "POST vipOrderPro/createByWxNative" -> accounts.createOrder(request, OrderKind.Vip, PayChannel.WeChatNative)
            "POST vipOrderPro/createByAlipayPage" -> accounts.createOrder(request, OrderKind.Vip, PayChannel.AlipayPage)
            "GET vipOrderPro/payStatus" -> accounts.payStatus(request, OrderKind.Vip)
            "POST scoreOrder/createByWxNative" -> accounts.createOrder(request, OrderKind.Score, PayChannel.WeChatNative)
            "POST scoreOrder/createByAlipayPage" -> accounts.createOrder(request, OrderKind.Score, PayChannel.AlipayPage)
            "GET scoreOrder/payStatus" -> accounts.payStatus(request, OrderKind.Score)
            "POST usage/consumeLocalFeature" -> accounts.consumeLocalFeature(request)
            "GET usage/scoreFlowList" -> accounts.scoreFlowList(request)
            "POST appleIap/verify" -> StubResponse.fail("替身服务器不支持苹果内购")
            "POST stub/test/usage" -> accounts.setUsageForTest(request)
            "GET app/checkVersion" -> checkVersion(request)
            "POST feedBack/add" -> accounts.addFeedback(request)
            "POST api/files/upload" -> files.upload(request)
            "GET use-record/get" -> files.useRecord(request)
            else -> when {
                request.method == "POST" && path in CloudTaskEndpoints -> files.submitTask(path, request)
                request.method == "GET" && path.startsWith("taskStatus/") ->
                    files.taskStatus(request, decode(path.removePrefix("taskStatus/")))
                request.method == "GET" && path.startsWith("connect/qrcode/") ->
                    accounts.weChatQrImage(request, path.removePrefix("connect/qrcode/"))
                request.method == "GET" && path.startsWith("files/") -> files.download(path)
                else -> StubResponse.fail("接口不存在：${request.method} /$path", code = 404, status = 404)
            }
        }
    }

    private fun checkVersion(request: StubRequest): StubResponse {
        val currentCode = request.param("currentVersionCode")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val latest = latestVersionCode?.takeIf { it > currentCode }
        return StubResponse.ok(
            buildJsonObject {
                if (latest != null) {
                    put("versionCode", latest)
                    put("versionName", "$latest.0.0")
                    put("downloadUrl", "https://app.example/download/txgj-pc-$latest")
                    put("updateDescription", "替身服务器报告的新版本")
                } else {
                    // No newer version: the answer repeats the version the program reported.
                    put("versionCode", currentCode)
                    put("versionName", request.param("currentVersionName").orEmpty())
                    put("downloadUrl", "")
                    put("updateDescription", "")
                }
                put("isForceUpdate", false)
                put("updateMethod", "BROWSER")
                put("supportedStores", JsonArray(emptyList()))
            }
        )
    }
}

fun main() {
    System.setProperty("java.awt.headless", "true")
    val port = (System.getProperty("txgj.stub.port") ?: System.getenv("TXGJ_STUB_PORT"))?.trim()?.toIntOrNull() ?: 18080
    val server = StandInServer(port).start()
    println("替身服务器已启动：${server.baseUrl}")
    Thread.currentThread().join()
}

private val CloudTaskEndpoints = setOf(
    "generateImage", "editImage", "portraitRetouch", "semanticMatting", "oldPhotoRestore", "removeWatermark",
    "hdRestore", "oneClickMatting", "changeBackgroundColor", "qualityRestore", "faceSwap", "headSwap", "outfitChange",
)

internal fun decode(value: String): String = URLDecoder.decode(value, StandardCharsets.UTF_8)

internal class StubRequest(exchange: HttpExchange, serverPort: Int) {
    val method: String = exchange.requestMethod.uppercase()
    val path: String = exchange.requestURI.rawPath
    val query: Map<String, String> = parseForm(exchange.requestURI.rawQuery)
    val contentType: String = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
    val body: ByteArray = exchange.requestBody.use { it.readBytes() }
    val token: String? = exchange.requestHeaders.getFirst("token")?.trim()?.takeIf { it.isNotEmpty() }

    /** The address the client used to reach this server, so the links it hands out reach it too. */
    val baseUrl: String = "http://" + (exchange.requestHeaders.getFirst("Host")?.trim()?.takeIf { it.isNotEmpty() }
        ?: "127.0.0.1:$serverPort")

    val form: Map<String, String> by lazy {
        if (contentType.startsWith("application/x-www-form-urlencoded", ignoreCase = true)) {
            parseForm(String(body, StandardCharsets.UTF_8))
        } else {
            emptyMap()
        }
    }

    val json: JsonObject? by lazy {
        runCatching { Json.parseToJsonElement(String(body, StandardCharsets.UTF_8)).jsonObject }.getOrNull()
    }

    /** A form field, else a query parameter, trimmed; blank counts as absent. */
    fun param(name: String): String? = (form[name] ?: query[name])?.trim()?.takeIf { it.isNotEmpty() }

    fun jsonString(name: String): String? =
        (json?.get(name) as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }

    private fun parseForm(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            decode(pair.substringBefore('=')) to decode(pair.substringAfter('=', ""))
        }
}

internal class StubResponse(val status: Int, val contentType: String, val body: ByteArray) {
    companion object {
        fun ok(result: JsonElement?): StubResponse = envelope(0, "success", result)

        fun fail(message: String, code: Int = 1, status: Int = 200): StubResponse =
            envelope(code, message, null, status)

        fun text(body: String, contentType: String = "text/plain; charset=utf-8", status: Int = 200) =
            StubResponse(status, contentType, body.toByteArray(StandardCharsets.UTF_8))

        private fun envelope(code: Int, message: String, result: JsonElement?, status: Int = 200): StubResponse {
            val json = buildJsonObject {
                put("code", code)
                put("message", message)
                put("result", result ?: JsonNull)
            }
            return StubResponse(status, "application/json; charset=utf-8", json.toString().toByteArray(StandardCharsets.UTF_8))
        }
    }
}

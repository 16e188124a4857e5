// Stand-in, not the real service: the accounts, sign-in and billing part of the stand-in server
// (replaces the business server's user/, wechat/oauth/, usage/, vipPrice/, scorePrice/,
// vipOrderPro/, scoreOrder/ and feedBack/ endpoints and WeChat's QR sign-in pages). Users, tokens,
// captchas and orders live in memory; orders are never paid (appleIap/verify is refused: the
// stand-in store never pays); Sign in with Apple trusts the stand-in store's unsigned identity
// token; score starts at 0 and there is no VIP unless the test-only POST /stub/test/usage sets them.
package com.ixlatia.txgj.stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

internal enum class OrderKind { Vip, Score }

internal enum class PayChannel(val apiValue: String) { WeChatNative("WX_NATIVE"), AlipayPage("ALIPAY_PAGE") }

internal class StubUser(val id: Long, val phone: String, val password: String, val openId: String, val nickName: String) {
    val createTime: String = now()
    val appAccountToken: String = UUID.randomUUID().toString()
    var score = 0
    var vip = false
    var vipType: Int? = null
    var vipStart: String? = null
    val flows = mutableListOf<JsonObject>()
    val chargedRecordIds = mutableSetOf<String>()
}

internal class StandInAccounts {
    private val users = LinkedHashMap<Long, StubUser>()
    private val tokens = HashMap<String, Long>()
    private val captchas = HashMap<String, Pair<String, Long>>()
    private val oauthStates = HashMap<String, OAuthState>()
    private val qrSessions = HashMap<String, QrSession>()
    private val qrCodes = HashMap<String, QrSession>()
    private val orders = HashMap<String, Order>()
    private val appleUsers = HashMap<String, Long>()
    private var nextUserId = 10_001L
    private var nextFlowId = 1L
    private var nextOrderNumber = 1L
    val feedback = mutableListOf<String>()

    private class OAuthState(val createdAt: Long) {
        var userId: Long? = null
        var token: String? = null
    }

    private class QrSession(val uuid: String, val state: String, val redirectUri: String) {
        var code: String? = null
        var openId: String = ""
    }

    private class Order(val userId: Long, val kind: OrderKind, val channel: PayChannel)

    // ---- tokens and users ----

    fun userByToken(token: String?): StubUser? = token?.let(tokens::get)?.let(users::get)

    inline fun withUser(request: StubRequest, block: (StubUser) -> StubResponse): StubResponse {
        val user = userByToken(request.token) ?: return StubResponse.fail("登录已失效，请重新登录", code = 4003)
        return block(user)
    }

    private fun issueToken(user: StubUser): String = randomHex(24).also { tokens[it] = user.id }

    private fun newUser(phone: String, password: String, openId: String, nickName: String): StubUser =
        StubUser(nextUserId++, phone, password, openId, nickName).also { users[it.id] = it }

    fun userJson(user: StubUser, token: String): JsonObject = buildJsonObject {
        put("id", user.id)
        put("token", token)
        put("appAccountToken", user.appAccountToken)
        put("openId", user.openId)
        put("unionId", if (user.openId.isEmpty()) "" else "union-${user.openId}")
        put("nickName", user.nickName)
        put("avatarUrl", "")
        put("phone", user.phone)
        put("account", user.phone)
        put("ifGuider", 0)
        put("guiderId", 0)
        put("platform", 0)
        put("delFlag", 0)
        put("blackFlag", 0)
        put("createTime", user.createTime)
        put("updateTime", user.createTime)
        put("createBy", "")
        put("updateBy", "")
        put("userUsage", usageJson(user))
    }

    fun usageJson(user: StubUser): JsonObject = buildJsonObject {
        put("id", user.id)
        put("userId", user.id)
        put("score", user.score)
        put("ifVip", if (user.vip) 1 else 0)
        put("vipType", if (user.vip) user.vipType else null)
        put("vipStart", if (user.vip) user.vipStart else null)
        put("vipEnd", null as String?)
        put("createTime", user.createTime)
        put("updateTime", now())
    }

    // ---- phone sign-in and registration ----

    fun loginByPhone(request: StubRequest): StubResponse {
        val phone = request.param("phone").orEmpty()
        val user = users.values.firstOrNull { it.phone == phone && it.phone.isNotEmpty() }
        if (user == null || user.password != request.param("password")) return StubResponse.fail("手机号或密码错误")
        return StubResponse.ok(userJson(user, issueToken(user)))
    }

    // ---- Sign in with Apple ----

    /**
     * Reads the identity token's claims (not its signature: the stand-in store signs nothing) and
     * signs in the user its Apple account ("sub") names, created on its first sign-in.
     */
    fun loginByApple(request: StubRequest): StubResponse {
        val claims = request.param("identityToken")?.split('.')?.getOrNull(1)?.let { payload ->
            runCatching { Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(payload))).jsonObject }.getOrNull()
        }
        val sub = claims?.get("sub")?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
        val expires = claims?.get("exp")?.jsonPrimitive?.longOrNull ?: 0L
        if (sub == null || claims["iss"]?.jsonPrimitive?.contentOrNull != "https://appleid.apple.com" ||
            expires * 1000L < System.currentTimeMillis()
        ) {
            return StubResponse.fail("Apple 身份令牌无效或已过期")
        }
        val user = appleUsers[sub]?.let(users::get)
            ?: newUser(phone = "", password = "", openId = "", nickName = "Apple用户").also { appleUsers[sub] = it.id }
        return StubResponse.ok(userJson(user, issueToken(user)))
    }

    fun phoneRegisterCaptcha(): StubResponse {
        val code = (1..4).map { CaptchaAlphabet[random.nextInt(CaptchaAlphabet.length)] }.joinToString("")
        val captchaId = randomHex(16)
        captchas[captchaId] = code to System.currentTimeMillis() + CaptchaSeconds * 1000L
        val image = "data:image/png;base64," + Base64.getEncoder().encodeToString(png(drawCaptcha(code)))
        return StubResponse.ok(buildJsonObject {
            put("imageBase64", image)
            put("expireSeconds", CaptchaSeconds)
            put("captchaId", captchaId)
        })
    }

    fun registerByPhone(request: StubRequest): StubResponse {
        val phone = request.param("phone").orEmpty()
        val password = request.param("password").orEmpty()
        // A captcha is good for one try, right or wrong.
        val captcha = request.param("captchaId")?.let(captchas::remove)
        return when {
            !PhonePattern.matches(phone) -> StubResponse.fail("手机号格式不正确")
            password.length !in 6..20 -> StubResponse.fail("密码长度需为6-20位")
            captcha == null || captcha.second < System.currentTimeMillis() ||
                !captcha.first.equals(request.param("captchaCode"), ignoreCase = true) ->
                StubResponse.fail("图形验证码错误或已过期")
            users.values.any { it.phone == phone } -> StubResponse.fail("该手机号已注册，请直接登录")
            else -> newUser(phone, password, openId = "", nickName = "").let { user ->
                StubResponse.ok(userJson(user, issueToken(user)))
            }
        }
    }

    // ---- WeChat QR sign-in ----

    fun initWeChatOAuth(request: StubRequest): StubResponse {
        val state = randomHex(16)
        oauthStates[state] = OAuthState(System.currentTimeMillis())
        val redirectUri = "${request.baseUrl}/wechat/oauth/callback"
        val authUrl = "${request.baseUrl}/connect/qrconnect?appid=stand-in&redirect_uri=" +
            URLEncoder.encode(redirectUri, StandardCharsets.UTF_8) +
            "&response_type=code&scope=snsapi_login&state=$state#wechat_redirect"
        return StubResponse.ok(buildJsonObject {
            put("state", state)
            put("authUrl", authUrl)
            put("expiresIn", WeChatStateSeconds)
        })
    }

    /** Each fetch makes a new QR uuid for the given state, as WeChat does when the page reloads. */
    fun weChatQrConnect(request: StubRequest): StubResponse {
        val session = QrSession(randomHex(16), request.param("state").orEmpty(), request.param("redirect_uri").orEmpty())
        qrSessions[session.uuid] = session
        if (request.param("f") != "xml") {
            return StubResponse.text(
                "<html><body><img src=\"/connect/qrcode/${session.uuid}\"></body></html>",
                "text/html; charset=utf-8"
            )
        }
        return StubResponse.text(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?><xml><uuid>${session.uuid}</uuid>" +
                "<redirect_uri>${xmlEscape(session.redirectUri)}</redirect_uri></xml>",
            "text/xml; charset=utf-8"
        )
    }

    /** The QR code encodes this server's scan address; requesting it is the phone's confirmation. */
    fun weChatQrImage(request: StubRequest, uuid: String): StubResponse {
        if (uuid !in qrSessions) return StubResponse.text("二维码不存在", status = 404)
        val matrix = QRCodeWriter().encode(
            "${request.baseUrl}/stub/scan?uuid=$uuid", BarcodeFormat.QR_CODE, 240, 240, mapOf(EncodeHintType.MARGIN to 2)
        )
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until matrix.height) for (x in 0 until matrix.width) {
            image.setRGB(x, y, if (matrix[x, y]) 0x000000 else 0xFFFFFF)
        }
        return StubResponse(200, "image/png", png(image))
    }

    fun weChatQrScan(request: StubRequest): StubResponse {
        val session = request.param("uuid")?.let(qrSessions::get)
            ?: return StubResponse.text("二维码不存在或已过期", status = 404)
        if (session.code == null) {
            session.code = randomHex(16).also { qrCodes[it] = session }
            // In WeChat the openId belongs to the account that scanned. Here the scan request
            // names it, and every scan that names none gets DefaultOpenId, so those scans all sign
            // in as one user.
            session.openId = request.param("openId") ?: DefaultOpenId
        }
        return StubResponse.text("<html><body>已确认微信登录（替身服务器）</body></html>", "text/html; charset=utf-8")
    }

    /** Answers at once: 408 until the QR's address was requested, then 405 with the code. */
    fun weChatQrPoll(request: StubRequest): StubResponse {
        val session = request.param("uuid")?.let(qrSessions::get)
        val script = when {
            session == null -> "window.wx_errcode=402;window.wx_code='';"
            session.code == null -> "window.wx_errcode=408;window.wx_code='';"
            else -> "window.wx_errcode=405;window.wx_code='${session.code}';"
        }
        return StubResponse.text(script, "application/javascript; charset=utf-8")
    }

    fun weChatCallback(request: StubRequest): StubResponse {
        val code = request.param("code")
        val state = request.param("state")
        val session = code?.let(qrCodes::get)
        val oauth = state?.let(oauthStates::get)
        if (session == null || session.state != state || oauth == null) {
            return StubResponse.text("授权码无效", status = 400)
        }
        qrCodes.remove(code)
        val user = users.values.firstOrNull { it.openId == session.openId }
            ?: newUser(phone = "", password = "", openId = session.openId, nickName = "微信用户")
        oauth.userId = user.id
        oauth.token = issueToken(user)
        return StubResponse.text("<html><body>登录成功</body></html>", "text/html; charset=utf-8")
    }

    fun weChatLoginStatus(request: StubRequest): StubResponse {
        val oauth = request.param("state")?.let(oauthStates::get)
        val user = oauth?.userId?.let(users::get)
        val status = buildJsonObject {
            when {
                oauth == null -> {
                    put("status", "expired")
                    put("message", "微信登录二维码已过期，请刷新后重试")
                }
                user != null -> {
                    put("status", "success")
                    put("user", userJson(user, oauth.token.orEmpty()))
                }
                oauth.userId != null -> {
                    put("status", "failed")
                    put("message", "用户不存在")
                }
                System.currentTimeMillis() - oauth.createdAt > WeChatStateSeconds * 1000L -> {
                    put("status", "expired")
                    put("message", "微信登录二维码已过期，请刷新后重试")
                }
                else -> put("status", "pending")
            }
        }
        return StubResponse.ok(status)
    }

    // ---- account ----

    fun cancelAccount(request: StubRequest): StubResponse = withUser(request) { user ->
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        StubResponse.ok(null)
    }

    fun addFeedback(request: StubRequest): StubResponse {
        val content = request.param("content") ?: return StubResponse.fail("反馈内容不能为空")
        feedback += content
        return StubResponse.ok(null)
    }

    /** Test-only: sets a user's score and VIP state (by phone, or userId for WeChat users). */
    fun setUsageForTest(request: StubRequest): StubResponse {
        val user = request.param("userId")?.toLongOrNull()?.let(users::get)
            ?: users.values.firstOrNull { it.phone.isNotEmpty() && it.phone == request.param("phone") }
            ?: return StubResponse.fail("用户不存在")
        request.param("score")?.toIntOrNull()?.let { score ->
            if (score != user.score) {
                addFlow(user, score - user.score, changeType = 9, sourceType = 9, reason = "测试调整", productId = null, sourceRecordId = 0)
            }
        }
        request.param("vip")?.let { vip ->
            user.vip = vip == "1" || vip.equals("true", ignoreCase = true)
            user.vipType = if (user.vip) request.param("vipType")?.toIntOrNull() ?: 2 else null
            user.vipStart = if (user.vip) now() else null
        }
        return StubResponse.ok(usageJson(user))
    }

    // ---- score ----

    /** Returns null when charged, else the insufficient-score message. */
    fun charge(user: StubUser, cost: Int, sourceType: Int, reason: String, productId: Int, sourceRecordId: Long): String? {
        if (user.score < cost) return "积分不足，需要${cost}积分，当前余额${user.score}积分"
        if (cost > 0) addFlow(user, -cost, changeType = 1, sourceType = sourceType, reason = reason, productId = productId, sourceRecordId = sourceRecordId)
        return null
    }

    private fun addFlow(user: StubUser, delta: Int, changeType: Int, sourceType: Int, reason: String, productId: Int?, sourceRecordId: Long) {
        val before = user.score
        user.score += delta
        user.flows += buildJsonObject {
            put("id", nextFlowId++)
            put("userId", user.id)
            put("changeType", changeType)
            put("changeTypeName", "")
            put("sourceType", sourceType)
            put("sourceRecordId", sourceRecordId)
            put("productId", productId)
            put("changeReason", reason)
            put("deltaScore", delta)
            put("balanceBefore", before)
            put("balanceAfter", user.score)
            put("createTime", now())
        }
    }

    /** A clientRecordId already charged is not charged again. */
    fun consumeLocalFeature(request: StubRequest): StubResponse = withUser(request) { user ->
        val productId = request.param("productId")?.toIntOrNull() ?: return@withUser StubResponse.fail("功能ID无效")
        val recordId = request.param("clientRecordId") ?: return@withUser StubResponse.fail("记录ID为空")
        if (recordId !in user.chargedRecordIds) {
            charge(user, featureCost(productId, user.vip), sourceType = 1, reason = "使用本地功能", productId = productId, sourceRecordId = 0)
                ?.let { return@withUser StubResponse.fail(it) }
            user.chargedRecordIds += recordId
        }
        StubResponse.ok(usageJson(user))
    }

    fun scoreFlowList(request: StubRequest): StubResponse = withUser(request) { user ->
        val pageSize = (request.param("pageSize")?.toIntOrNull() ?: 16).coerceIn(1, 100)
        val pageNumber = (request.param("pageNum")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val newestFirst = user.flows.asReversed()
        StubResponse.ok(buildJsonObject {
            put("list", JsonArray(newestFirst.drop((pageNumber - 1) * pageSize).take(pageSize)))
            put("pageNumber", pageNumber)
            put("pageSize", pageSize)
            put("totalPage", (newestFirst.size + pageSize - 1) / pageSize)
            put("totalRow", newestFirst.size)
        })
    }

    // ---- products and orders ----

    fun vipPrices(): JsonElement = buildJsonArray {
        VipProducts.forEach { (id, name, price, type) ->
            add(buildJsonObject {
                put("id", id)
                put("name", name)
                put("price", price)
                put("type", type)
                put("priority", id)
                put("des", "<p>$name：本地功能免积分</p>")
                put("delFlag", 0)
                put("dayScore", 0)
                put("appleProductId", appleProductId("vip", id, price))
            })
        }
    }

    fun scorePrices(): JsonElement = buildJsonArray {
        ScoreProducts.forEach { (id, num, price) ->
            add(buildJsonObject {
                put("id", id)
                put("num", num)
                put("price", price)
                put("type", 0)
                put("priority", id)
                put("delFlag", 0)
                put("appleProductId", appleProductId("score", id, price))
            })
        }
    }

    fun createOrder(request: StubRequest, kind: OrderKind, channel: PayChannel): StubResponse = withUser(request) { user ->
        val priceId = request.param(if (kind == OrderKind.Vip) "vipPriceId" else "scorePriceId")?.toIntOrNull()
        val known = if (kind == OrderKind.Vip) VipProducts.any { it.id == priceId } else ScoreProducts.any { it.id == priceId }
        if (!known) return@withUser StubResponse.fail("套餐不存在")
        val orderId = "SI" + System.currentTimeMillis() + nextOrderNumber++
        orders[orderId] = Order(user.id, kind, channel)
        StubResponse.ok(buildJsonObject {
            when (channel) {
                PayChannel.WeChatNative -> put("codeUrl", "weixin://wxpay/bizpayurl?pr=stand-in-$orderId")
                PayChannel.AlipayPage -> put(
                    "formHtml",
                    "<html><head><meta charset=\"utf-8\"><title>支付宝支付（替身）</title></head>" +
                        "<body><p>替身服务器：订单 $orderId 不会完成支付。</p></body></html>"
                )
            }
            put("orderId", orderId)
            put("payChannel", channel.apiValue)
        })
    }

    /** Orders stay unpaid. */
    fun payStatus(request: StubRequest, kind: OrderKind): StubResponse = withUser(request) { user ->
        val orderId = request.param("orderId").orEmpty()
        val order = orders[orderId]?.takeIf { it.userId == user.id && it.kind == kind }
            ?: return@withUser StubResponse.fail("订单不存在")
        StubResponse.ok(buildJsonObject {
            put("orderId", orderId)
            put("payStatus", 0)
            put("paid", false)
            put("payTime", JsonNull)
            put("payChannel", order.channel.apiValue)
        })
    }

    private companion object {
        const val CaptchaAlphabet = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
        const val CaptchaSeconds = 300
        const val WeChatStateSeconds = 300
        const val DefaultOpenId = "stand-in-openid"
        val PhonePattern = Regex("^1[3-9]\\d{9}$")
        val random = SecureRandom()

        data class VipProduct(val id: Int, val name: String, val price: String, val type: Int)
        data class ScoreProduct(val id: Int, val num: Int, val price: String)

        val VipProducts = listOf(VipProduct(1, "月度会员", "18.00", 2), VipProduct(2, "年度会员", "98.00", 1))
        val ScoreProducts = listOf(ScoreProduct(1, 100, "10.00"), ScoreProduct(2, 500, "45.00"))

        /** The App Store product of a plan; the stand-in store reads its price from the end. */
        fun appleProductId(kind: String, id: Int, price: String) = "com.ixlatia.txgj.$kind${id}_$price"

        fun randomHex(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

        fun xmlEscape(value: String): String = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

        fun drawCaptcha(code: String): BufferedImage {
            val image = BufferedImage(120, 44, BufferedImage.TYPE_INT_RGB)
            val g = image.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = Color(0xF2F4F8)
            g.fillRect(0, 0, image.width, image.height)
            g.stroke = BasicStroke(1.5f)
            repeat(5) {
                g.color = Color(random.nextInt(0xFFFFFF)).brighter()
                g.drawLine(random.nextInt(120), random.nextInt(44), random.nextInt(120), random.nextInt(44))
            }
            g.font = Font(Font.SANS_SERIF, Font.BOLD, 28)
            code.forEachIndexed { index, char ->
                val transform = g.transform
                g.translate(12.0 + index * 26, 33.0)
                g.rotate((random.nextDouble() - 0.5) * 0.5)
                g.color = Color(random.nextInt(0x80), random.nextInt(0x80), random.nextInt(0x80))
                g.drawString(char.toString(), 0, 0)
                g.transform = transform
            }
            g.dispose()
            return image
        }
    }
}

/**
 * Mirrors the program's AppFeature costs: AI features (productId 1..99) cost 1, VIP too; local
 * features (100..9999) cost 1, or 0 for VIP; the free ones cost 0.
 */
internal fun featureCost(productId: Int, vip: Boolean): Int = when {
    productId in FreeFeatureProductIds -> 0
    productId >= 100 && vip -> 0
    else -> 1
}

// IMAGE_PRINT, IMAGE_COLOR_PICKER, TEXT_EXTRACT, IMAGE_EDITOR, EXIF_INFO.
private val FreeFeatureProductIds = setOf(124, 125, 126, 119, 111)

internal fun now(): String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))

internal fun png(image: BufferedImage): ByteArray =
    ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

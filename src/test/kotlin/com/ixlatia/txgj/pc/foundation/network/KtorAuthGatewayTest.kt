/*
 * Tests KtorAuthGateway against StubServer. It covers the phone login form and how its reply is
 * decoded. It runs the WeChat QR sign-in against a configured server in order: init, QR fetch,
 * poll, callback and status. It checks that bad authorization and callback addresses are refused
 * before any request, and that a failed poll is read as still waiting. Each test checks method,
 * URL, query or headers from the requests the stub recorded.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpMethod
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KtorAuthGatewayTest {
    @Test
    fun `phone login posts the form without a token and decodes the user`() = runBlocking {
        val server = StubServer {
            // The code is a string, nickName is null and there is an unknown field; decoding must
            // still succeed.
            json(
                """{"code":"0","message":"ok","result":{"id":7,"token":"tk","nickName":null,"phone":"13800000000",
                   "userUsage":{"score":5,"ifVip":1},"unknownField":true}}""",
            )
        }
        // A token is available, but the login must not send it.
        val gateway = KtorAuthGateway(server.client, tokenProvider = { "session-token" })

        val user = (gateway.loginByPhone("13800000000", "secret") as AppResult.Success).data

        assertEquals(HttpMethod.Post, server.last.method)
        assertEquals("https://bus.example/user/loginByPhone", server.last.url.toString())
        assertEquals(mapOf("phone" to "13800000000", "password" to "secret"), server.last.form())
        assertNull(server.last.headers["token"])
        assertEquals(7L, user.id)
        assertEquals("tk", user.normalizedToken)
        // With nickName null, the display name falls back to the phone number.
        assertEquals("13800000000", user.displayName)
        assertEquals(5, user.userUsage.safeScore)
        // ifVip 1 reads as VIP.
        assertTrue(user.userUsage.isVip)
    }

    @Test
    fun `WeChat QR sign-in runs against the configured server`() = runBlocking {
        val local = "http://127.0.0.1:8080"
        val qrImage = byteArrayOf(1, 2, 3)
        // Routes by path with one answer per step; any other path fails the test.
        val server = StubServer { request ->
            when (request.url.encodedPath) {
                "/wechat/oauth/init" -> json(
                    """{"code":0,"result":{"state":"S1","authUrl":"$local/connect/qrconnect?appid=a&state=S1#wechat_redirect","expiresIn":90}}""",
                )
                "/connect/qrconnect" -> respond(
                    "<xml><uuid>U1</uuid><redirect_uri>$local/wechat/oauth/callback</redirect_uri></xml>",
                )
                "/connect/qrcode/U1" -> respond(qrImage)
                "/connect/l/qrconnect" -> respond("window.wx_errcode=405;window.wx_code='C1';")
                "/wechat/oauth/callback" -> respond("")
                "/wechat/oauth/status" -> json("""{"code":0,"result":{"status":"success","user":{"id":9,"token":"wx"}}}""")
                else -> error("unexpected ${request.url}")
            }
        }
        // Bus and WeChat both point at the local server, so every step goes there, the QR host
        // included.
        withProperties("txgj.server.bus" to local, "txgj.server.wechat" to "$local/") {
            val gateway = KtorAuthGateway(server.client, tokenProvider = { null })

            val init = (gateway.initWeChatOAuth() as AppResult.Success).data
            // Fetches the QR page at the normalized auth URL that init returned.
            val qr = (gateway.getWeChatOAuthQrCode(init.normalizedAuthUrl) as AppResult.Success).data
            // The previous status 404 is sent on as the last parameter.
            val poll = (gateway.pollWeChatOAuthQrCode(qr.normalizedUuid, lastStatusCode = 404) as AppResult.Success).data
            val callback = gateway.completeWeChatOAuthCallback(qr.normalizedRedirectUri, poll.normalizedCode, init.normalizedState)
            val status = (gateway.getWeChatLoginStatus(init.normalizedState) as AppResult.Success).data

            assertContentEquals(qrImage, qr.imageBytes)
            // The second request, for the QR page, asks for the xml format.
            assertEquals("xml", server.requests[1].url.parameters["f"])
            // The fourth request is the poll, carrying the uuid and the last status.
            assertEquals("uuid=U1&last=404", server.requests[3].url.encodedQuery)
            // The stub's reply holds errcode 405 and code C1, which reads as confirmed.
            assertTrue(poll.isConfirmed)
            assertEquals(AppResult.Success(Unit), callback)
            // The fifth request is the callback, carrying the code and the state.
            assertEquals("code=C1&state=S1", server.requests[4].url.encodedQuery)
            assertTrue(status.isSuccessStatus)
            assertEquals(9L, status.user?.id)
            assertTrue(server.requests.all { it.url.host == "127.0.0.1" && it.url.port == 8080 })
        }
    }

    @Test
    fun `WeChat addresses off the expected hosts are refused before any request`() = runBlocking {
        // Any request would fail the test, so each refusal must happen before sending.
        val server = StubServer { error("no request expected") }
        val gateway = KtorAuthGateway(server.client, tokenProvider = { null })

        // An authorization URL on a foreign host is refused.
        val foreignAuth = gateway.getWeChatOAuthQrCode("https://evil.example/connect/qrconnect?state=S#wechat_redirect")
        // An authorization URL with a different fragment is refused as well.
        val wrongFragment = gateway.getWeChatOAuthQrCode("https://open.weixin.qq.com/connect/qrconnect?state=S#other")
        // A callback address that carries a query is refused.
        val callbackWithQuery = gateway.completeWeChatOAuthCallback("https://auth.example/wechat/oauth/callback?x=1", "C", "S")
        // A blank code is refused before the callback is sent.
        val blankCode = gateway.completeWeChatOAuthCallback("https://auth.example/wechat/oauth/callback", " ", "S")

        assertEquals(AppResult.Error(-1, "微信登录授权地址无效"), foreignAuth)
        assertEquals(AppResult.Error(-1, "微信登录授权地址无效"), wrongFragment)
        assertEquals(AppResult.Error(-1, "微信登录回调地址无效"), callbackWithQuery)
        assertEquals(AppResult.Error(-1, "微信登录回调参数为空"), blankCode)
        assertTrue(server.requests.isEmpty())
    }

    @Test
    fun `a failed QR poll reads as still waiting`() = runBlocking {
        // Every request fails with an IOException.
        val server = StubServer { throw java.io.IOException("reset") }
        val gateway = KtorAuthGateway(server.client, tokenProvider = { null })

        val poll = (gateway.pollWeChatOAuthQrCode("U1", null) as AppResult.Success).data

        // The failure comes back as success with status 408, so polling can go on.
        assertEquals(408, poll.statusCode)
        // Without settings the poll goes to the built-in long-poll address, and a null
        // lastStatusCode leaves last out of the query.
        assertEquals("https://long.open.weixin.qq.com/connect/l/qrconnect?uuid=U1", server.last.url.toString())
    }
}

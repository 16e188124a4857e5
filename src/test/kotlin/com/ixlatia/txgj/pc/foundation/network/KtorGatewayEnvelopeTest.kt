/*
 * Checks how the account and billing gateways turn the server's JSON envelope into AppResult
 * values and set the token header. One StubServer serves several gateways, and a mutable body
 * variable lets one test change the reply between calls. Code 0 with a result gives Success. A
 * numeric string code becomes that error code, and a missing or non-numeric code becomes -1 with
 * the message. A null result gives an error where data is required but Success for calls returning
 * Unit or a list.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.AppResult
import kotlinx.coroutines.runBlocking
import java.net.ConnectException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class KtorGatewayEnvelopeTest {
    @Test
    fun `current user is fetched with the explicit token header`() = runBlocking {
        val server = StubServer { json("""{"code":0,"result":{"id":3,"token":"t3","nickName":"小明"}}""") }
        // The provider token differs from the explicit one, so the header check shows the explicit
        // argument is sent.
        val gateway = KtorAccountGateway(server.client, tokenProvider = { "provider-token" })

        val user = (gateway.getCurrentUser("explicit-token") as AppResult.Success).data

        assertEquals("https://bus.example/user/getCurrentUser", server.last.url.toString())
        assertEquals("explicit-token", server.last.headers["token"])
        assertEquals("小明", user.displayName)
    }

    @Test
    fun `envelope codes and empty results map to results`() = runBlocking {
        // The stub reads this at request time, so each assignment below changes the next reply.
        var body = ""
        val server = StubServer { json(body) }
        val account = KtorAccountGateway(server.client, tokenProvider = { null })
        val billing = KtorBillingGateway(server.client, tokenProvider = { null })

        // The string code "4003" is expected to parse to error code 4003 and count as an auth
        // error.
        body = """{"code":"4003","message":"登录已过期"}"""
        val expired = account.getUserUsage("t")
        // With a null result, getCurrentUser fails with the message, while cancelAccount and
        // getVipPriceList succeed with Unit and an empty list.
        body = """{"code":0,"message":"ok","result":null}"""
        val emptyUser = account.getCurrentUser("t")
        val cancelled = account.cancelAccount("t")
        val emptyPrices = billing.getVipPriceList()
        body = """{"code":"abc","message":"坏码"}"""
        val badCode = account.getUserUsage("t")
        // An envelope with no code is an error even when it has a result.
        body = """{"message":"无码","result":{"score":1}}"""
        val missingCode = account.getUserUsage("t")

        assertEquals(AppResult.Error(4003, "登录已过期"), expired)
        assertTrue(expired.isAuthError)
        assertEquals(AppResult.Error(-1, "ok"), emptyUser)
        assertEquals(AppResult.Success(Unit), cancelled)
        assertEquals(AppResult.Success(emptyList()), emptyPrices)
        assertEquals(AppResult.Error(-1, "坏码"), badCode)
        assertEquals(AppResult.Error(-1, "无码"), missingCode)
    }

    @Test
    fun `token header comes from the provider and a blank token omits it`() = runBlocking {
        // Padded, so the header is expected to be trimmed to provider-token.
        var token: String? = " provider-token "
        val server = StubServer { json("""{"code":0,"result":[]}""") }
        val billing = KtorBillingGateway(server.client, tokenProvider = { token })

        billing.getScorePriceList()
        // Captured before the second call replaces last.
        val sent = server.last.headers["token"]
        // A blank token must leave the header out entirely.
        token = "  "
        billing.getScorePriceList()

        assertEquals("provider-token", sent)
        assertNull(server.last.headers["token"])
    }

    @Test
    fun `network failures become a user-facing error`() = runBlocking {
        // The handler throws ConnectException. The gateway is expected to turn it into code -1
        // with a fixed message.
        val server = StubServer { throw ConnectException("refused") }
        val gateway = KtorAccountGateway(server.client, tokenProvider = { null })

        assertEquals(AppResult.Error(-1, "无法连接服务器，请检查网络连接后重试"), gateway.getUserUsage("t"))
    }
}

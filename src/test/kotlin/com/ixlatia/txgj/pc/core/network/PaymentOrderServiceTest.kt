/*
 * Exercises PaymentOrderService and KtorBillingGateway against a StubServer that keeps the last
 * request it received. The tests check the request URL, token header and form body, and how
 * answers are mapped to plans, orders, payment status and errors. Results are cast to
 * AppResult.Success, so an Error answer fails the test with a cast exception.
 */
package com.ixlatia.txgj.pc.core.network

import com.ixlatia.txgj.pc.foundation.network.KtorBillingGateway
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.network.form
import com.ixlatia.txgj.pc.foundation.network.json
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PaymentOrderServiceTest {
    @Test
    fun `VIP prices are fetched with the session token, filtered and sorted`() = runBlocking {
        // Of the four plans, id 3 carries delFlag 1 and id 4 costs 0. The expected list keeps only
        // ids 1 and 2, ordered by priority 1 then 2, not by their order in the answer.
        val server = StubServer {
            json(
                """{"code":0,"result":[
                  {"id":2,"name":"年卡","price":"98.00","priority":2},
                  {"id":1,"name":"月卡","price":"18","priority":1},
                  {"id":3,"name":"停售","price":"9","delFlag":1},
                  {"id":4,"name":"免费","price":"0"}]}""",
            )
        }
        val service = PaymentOrderService(KtorBillingGateway(server.client, tokenProvider = { "session" }), null)

        val plans = (service.getVipPriceList() as AppResult.Success).data

        assertEquals("https://bus.example/vipPrice/getAll", server.last.url.toString())
        assertEquals("session", server.last.headers["token"])
        assertEquals(listOf("月卡", "年卡"), plans.map { it.displayName })
        assertEquals("¥18", plans.first().displayPrice)
    }

    @Test
    fun `a WeChat order is created and its payment status read`() = runBlocking {
        val server = StubServer { request ->
            when (request.url.encodedPath) {
                "/scoreOrder/createByWxNative" -> json("""{"code":0,"result":{"codeUrl":"weixin://pay/1","orderId":123}}""")
                else -> json("""{"code":0,"result":{"orderId":"123","payStatus":"1","paid":false}}""")
            }
        }
        val service = PaymentOrderService(KtorBillingGateway(server.client, tokenProvider = { "session" }), null)

        val order = (service.createWeChatNativeOrder(PaymentProduct.Score, 5) as AppResult.Success).data
        // The order request is saved now because the status call that follows replaces
        // server.last.
        val orderRequest = server.last
        // The order id goes in with surrounding spaces and reaches the query as orderId=123, so it
        // is trimmed on the way.
        val status = (service.getPaymentStatus(PaymentProduct.Score, " ${order.orderId} ") as AppResult.Success).data

        assertEquals(mapOf("scorePriceId" to "5"), orderRequest.form())
        assertEquals("weixin://pay/1", order.codeUrl)
        assertEquals("https://bus.example/scoreOrder/payStatus?orderId=123", server.last.url.toString())
        // isPaid is true although the answer says paid false, so it follows payStatus 1.
        assertTrue(status.isPaid)
    }

    @Test
    fun `an order answer without a code URL is a setup error`() = runBlocking {
        val server = StubServer { json("""{"code":0,"result":{"codeUrl":"","orderId":"9"}}""") }
        val service = PaymentOrderService(KtorBillingGateway(server.client, tokenProvider = { "session" }), null)

        assertEquals(AppResult.Error(-411, "微信支付下单响应不完整"), service.createWeChatNativeOrder(PaymentProduct.Vip, 1))
        // A price id of 0 is refused with -410, and an order answer with an empty codeUrl with
        // -411.
        assertEquals(AppResult.Error(-410, "套餐信息无效，请刷新后重试"), service.createAlipayPageOrder(PaymentProduct.Vip, 0))
    }

    @Test
    fun `local feature use is charged with the given token`() = runBlocking {
        val server = StubServer { json("""{"code":0,"result":{"score":4,"ifVip":0}}""") }
        // The provider's token is other, yet the header carries the token passed to
        // consumeLocalFeature, which takes precedence.
        val gateway = KtorBillingGateway(server.client, tokenProvider = { "other" })

        val usage = (gateway.consumeLocalFeature(101, "rec-1", "lease-token") as AppResult.Success).data

        assertEquals("https://bus.example/usage/consumeLocalFeature", server.last.url.toString())
        assertEquals(mapOf("productId" to "101", "clientRecordId" to "rec-1"), server.last.form())
        assertEquals("lease-token", server.last.headers["token"])
        assertEquals(4, usage.safeScore)
    }
}

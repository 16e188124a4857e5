package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.foundation.network.KtorBillingGateway
import com.ixlatia.txgj.pc.foundation.network.defaultHttpClient
import com.ixlatia.txgj.stubs.StandInServer
import io.ktor.client.engine.config
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.headersOf
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest

class PaymentSessionCoordinatorTest {
    private val vipTarget = MinePurchaseTarget.Vip(VipPriceBean(id = 2, name = "月度会员", price = "30.00"))

    @Test
    fun `a VIP order on the stand-in stays unpaid while it is polled`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                account.loginByQr()
                var paid = 0
                // The coordinator runs in the runBlocking scope, and dispose in the finally ends
                // its polling whether or not the assertions pass.
                val coordinator = PaymentSessionCoordinator(
                    target = vipTarget,
                    paymentOrderService = account.paymentOrderService,
                    pageLauncher = { Result.success(Unit) },
                    coroutineScope = this,
                    onPaymentSuccess = { paid++ },
                )
                try {
                    coordinator.dispatch(PaymentSessionIntent.CreateOrder(PaymentChannel.WeChat))
                    awaitUntil("order created") { coordinator.uiState.phase is PaymentSessionPhase.Awaiting }
                    val awaiting = coordinator.uiState.phase as PaymentSessionPhase.Awaiting
                    // The failure message shows the whole Awaiting phase.
                    assertTrue(awaiting.qrContent.orEmpty().startsWith("weixin://"), awaiting.toString())
                    // One automatic check, two seconds after the order.
                    delay(2_500)
                    // After the first automatic check at about 2 s, the order is still unpaid, so
                    // the phase is unchanged.
                    assertEquals(awaiting, coordinator.uiState.phase)
                    // A manual refresh reports through inlineMessage rather than changing the
                    // phase.
                    coordinator.dispatch(PaymentSessionIntent.RefreshStatus)
                    awaitUntil("manual check") { coordinator.uiState.inlineMessage != null }
                    assertEquals("暂未检测到支付成功，请完成支付后再刷新。", coordinator.uiState.inlineMessage)
                    assertEquals(0, paid)
                } finally {
                    coordinator.dispose()
                }
            }
        }
    }

    @Test
    fun `an unknown plan returns to the channel choice with the server's message`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                account.loginByQr()
                val coordinator = PaymentSessionCoordinator(
                    target = MinePurchaseTarget.Vip(VipPriceBean(id = 999, name = "下架套餐", price = "1.00")),
                    paymentOrderService = account.paymentOrderService,
                    pageLauncher = { Result.success(Unit) },
                    coroutineScope = this,
                    onPaymentSuccess = {},
                )
                coordinator.dispatch(PaymentSessionIntent.CreateOrder(PaymentChannel.Alipay))
                // On refusal the phase falls back to Selecting and the server's message becomes
                // the inline message.
                awaitUntil("order refused") { coordinator.uiState.phase == PaymentSessionPhase.Selecting }
                assertEquals("套餐不存在", coordinator.uiState.inlineMessage)
                coordinator.dispose()
            }
        }
    }

    @Test
    fun `automatic checks stop after 150 tries and say so`() = runTest {
        // With paidAfterChecks null, every status answer is unpaid.
        val gateway = MockBilling(this, paidAfterChecks = null)
        val coordinator = gateway.coordinator(this)
        coordinator.dispatch(PaymentSessionIntent.CreateOrder(PaymentChannel.Alipay))
        // runCurrent runs the queued order creation without moving virtual time.
        runCurrent()
        assertIs<PaymentSessionPhase.Awaiting>(coordinator.uiState.phase)
        // The Alipay page's form HTML goes to the page launcher exactly once.
        assertEquals(listOf("<form>支付宝</form>"), gateway.openedPages)

        // At 299 s, checks at 2, 4, …, 298 s make 149, so the cap has not been reached.
        advanceTimeBy(299_000)
        assertNull(coordinator.uiState.inlineMessage)
        // Moving to 301 s covers the check at 300 s, the 150th, after which polling stops and the
        // message appears.
        advanceTimeBy(2_000)
        runCurrent()
        assertEquals(150, gateway.statusChecks)
        assertEquals("自动查询已暂停，可点击刷新继续确认支付状态。", coordinator.uiState.inlineMessage)
        // A further minute brings no more checks, since polling is paused until a refresh.
        advanceTimeBy(60_000)
        assertEquals(150, gateway.statusChecks)
        assertEquals(0, gateway.successCalls)
        coordinator.dispose()
    }

    @Test
    fun `a paid status ends polling and reports success once`() = runTest {
        // The third status answer reports payStatus 1.
        val gateway = MockBilling(this, paidAfterChecks = 3)
        val coordinator = gateway.coordinator(this)
        coordinator.dispatch(PaymentSessionIntent.CreateOrder(PaymentChannel.WeChat))
        // 6.5 s covers the checks at 2, 4 and 6 s; the third one is paid.
        advanceTimeBy(6_500)
        runCurrent()
        assertEquals(PaymentSessionPhase.Paid, coordinator.uiState.phase)
        assertEquals(1, gateway.successCalls)
        // A manual refresh after payment asks nothing more.
        coordinator.dispatch(PaymentSessionIntent.RefreshStatus)
        advanceTimeBy(20_000)
        // Neither the refresh nor 20 more seconds send another status request after Paid.
        assertEquals(3, gateway.statusChecks)
        assertEquals(1, gateway.successCalls)
    }

    /** The program's billing gateway over a MockEngine that runs on the test's virtual clock. */
    private class MockBilling(scope: TestScope, paidAfterChecks: Int?) {
        /**
         * Counters are changed inside the engine handler, which runs on the test scheduler, so
         * reading them after advancing time is consistent.
         */
        var statusChecks = 0
        var successCalls = 0
        val openedPages = mutableListOf<String>()
        private val engine = MockEngine.config {
            // A dispatcher on the test's scheduler makes engine work follow virtual time instead
            // of real threads.
            dispatcher = StandardTestDispatcher(scope.testScheduler)
            // Answers by path suffix; any other path fails the test through error().
            addHandler { request ->
                val path = request.url.encodedPath
                val result = when {
                    path.endsWith("createByWxNative") ->
                        """{"codeUrl":"weixin://wxpay/bizpayurl?pr=t1","orderId":"T1","payChannel":"WX_NATIVE"}"""
                    path.endsWith("createByAlipayPage") ->
                        """{"formHtml":"<form>支付宝</form>","orderId":"T2","payChannel":"ALIPAY_PAGE"}"""
                    // Each status request is counted first, then reported as paid once the count
                    // reaches paidAfterChecks. Only payStatus changes; paid stays false, so
                    // reaching Paid in the test above rests on payStatus alone.
                    path.endsWith("payStatus") -> {
                        statusChecks++
                        val paid = paidAfterChecks != null && statusChecks >= paidAfterChecks
                        """{"orderId":"T","payStatus":${if (paid) 1 else 0},"paid":false}"""
                    }
                    else -> error("unexpected $path")
                }
                // Wraps each result in the envelope with code 0 that the gateway reads.
                respond(
                    """{"code":0,"message":"ok","result":$result}""",
                    headers = headersOf(HttpHeaders.ContentType, ContentType.Application.Json.toString()),
                )
            }
        }
        /**
         * A fixed token, since the mock answers regardless of authorization.
         */
        private val service = PaymentOrderService(
            billingGateway = KtorBillingGateway(defaultHttpClient(engine), tokenProvider = { "token" }),
            applePurchaseGateway = null,
        )

        /**
         * backgroundScope cancels the coordinator's jobs when runTest ends, so runTest does not
         * wait for endless polling, and the paid test needs no dispose.
         */
        fun coordinator(scope: TestScope) = PaymentSessionCoordinator(
            target = MinePurchaseTarget.Vip(VipPriceBean(id = 1, name = "年度会员", price = "98.00")),
            paymentOrderService = service,
            pageLauncher = { html -> openedPages += html; Result.success(Unit) },
            coroutineScope = scope.backgroundScope,
            onPaymentSuccess = { successCalls++ },
        )
    }
}

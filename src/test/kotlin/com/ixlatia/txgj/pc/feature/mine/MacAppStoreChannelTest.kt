package com.ixlatia.txgj.pc.feature.mine

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.network.VipPriceBean
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.foundation.platform.MacAppStorePurchaseService
import com.ixlatia.txgj.stubs.StandInServer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotEquals
import kotlin.test.assertNotNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Tag

/**
 * The Mac App Store channel against the stand-in store bridge (stubs/store) and the stand-in server;
 * the pom runs it in its own JVM, which reads channel=mac-app-store.
 */
@Tag("mac-app-store")
class MacAppStoreChannelTest {
    @Test
    fun `a VIP plan bought through the App Store stays unpaid`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                val store = MacAppStorePurchaseService(account.gateways, account.gateways, account.sessionService, account.scoreService)
                try {
                    // A separate payment service with the store bridge as its Apple gateway,
                    // because account.paymentOrderService has none.
                    val payments = PaymentOrderService(billingGateway = account.gateways, applePurchaseGateway = store)
                    // Signing in first makes the calls below carry the session's token, since the
                    // gateway bundle reads the token from the session on each request.
                    account.loginByQr()
                    val plan = assertIs<AppResult.Success<List<VipPriceBean>>>(payments.getVipPriceList()).data.first()
                    assertEquals("¥18.00", plan.displayPrice)

                    // Buying must end in an error with the exact code -412, not a success.
                    val purchase = assertIs<AppResult.Error>(payments.purchaseWithApple(plan.appleProductId.orEmpty()))
                    assertEquals(-412, purchase.code)
                    assertEquals(AppResult.Success(false), payments.restoreApplePurchases())
                    // The wallet is refreshed from the server, so isVip reflects the server's
                    // state after both the failed purchase and the restore.
                    assertFalse(assertIs<AppResult.Success<WalletState>>(account.scoreService.refreshWallet()).data.isVip)
                } finally {
                    store.close()
                }
            }
        }
    }

    @Test
    fun `Sign in with Apple signs in the same account each time`() = runBlocking {
        StandInServer(port = 0).start().use { server ->
            StandInAccount(server.baseUrl).use { account ->
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
                try {
                    val panel = LoginPanelState(account.loginService, scope, scope, silentMessageHost())
                    var signedIn = 0
                    // The callback only counts sign-ins; awaitUntil then polls until the count
                    // reaches 1 and the panel is no longer busy.
                    panel.signInWithApple { signedIn++ }
                    awaitUntil("signed in") { signedIn == 1 && !panel.appleBusy }
                    // A snapshot of the session after the first sign-in, to compare with the
                    // second.
                    val first = account.sessionService.observeSession().value
                    panel.signInWithApple { signedIn++ }
                    awaitUntil("signed in again") { signedIn == 2 && !panel.appleBusy }
                    val second = account.sessionService.observeSession().value

                    val user = assertNotNull(second.currentUser)
                    assertEquals(first.currentUser?.userId, user.userId)
                    // Each sign-in must issue a fresh token while keeping the same user id.
                    assertNotEquals(first.token, second.token)
                    assertEquals("Apple用户", user.nickname)
                } finally {
                    // Cancelling the scope stops any panel work still running once the test ends.
                    scope.cancel()
                }
            }
        }
    }
}

/*
 * Tests ScoreService on a SessionService over a fake credential store, with fake account and
 * billing gateways. The tests cover how a login fills the wallet, batch pricing, which charges
 * reach the billing server and with what arguments, and how an auth error on a charge ends the
 * session. Each test starts from fresh fields, since JUnit by default creates a new instance per
 * test.
 */
package com.ixlatia.txgj.pc.core.score

import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.UserBean
import com.ixlatia.txgj.pc.core.network.UserUsageBean
import com.ixlatia.txgj.pc.core.session.FakeAccountGateway
import com.ixlatia.txgj.pc.core.session.FakeCredentialStore
import com.ixlatia.txgj.pc.core.session.LoginSessionWriter
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.session.UserProfile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ScoreServiceTest {
    private val session = SessionService(FakeCredentialStore())
    private val billing = FakeBillingGateway()
    private val score = ScoreService(session, FakeAccountGateway(), billing)

    @Test
    fun `a login saves the session and applies its wallet`() = runBlocking {
        // save stores the session and applies the user's usage to the wallet, which is why the
        // wallet reads 12 and VIP right after.
        val result = LoginSessionWriter(session, score).save(
            UserBean(id = 7, token = "tok-7", userUsage = UserUsageBean(score = 12, ifVip = 1)),
        )

        assertTrue(result is AppResult.Success)
        assertTrue(session.observeSession().value.isLoggedIn)
        assertEquals(WalletState(score = 12, isVip = true), score.observeWallet().value)
        assertTrue(score.observeWalletSnapshotAvailable().value)
        // VIP pays nothing for local features but the same for AI ones, per image in a batch.
        assertEquals(0, score.requiredScoreForBatch(AppFeature.CHANGE_SIZE, itemCount = 5))
        // Three AI images cost 3, so this feature costs 1 per image.
        assertEquals(3, score.requiredScoreForBatch(AppFeature.AI_CHANGE_BG, itemCount = 3))
    }

    @Test
    fun `a login response without token or id is refused`() = runBlocking {
        val writer = LoginSessionWriter(session, score)
        // A missing token and a user id of 0 are both refused with -2, and neither leaves a user
        // behind.
        assertEquals(-2, (writer.save(UserBean(id = 7)) as AppResult.Error).code)
        assertEquals(-2, (writer.save(UserBean(id = 0, token = "tok")) as AppResult.Error).code)
        assertNull(session.observeSession().value.currentUser)
    }

    @Test
    fun `a signed-out charge is refused without reaching the server`() = runBlocking {
        session.saveLogin(UserProfile(token = "tok-7", userId = 7))
        val lease = assertNotNull(session.captureAuthenticatedSessionLease())
        session.logout()

        // The lease was taken before logout, so the charge fails with -409 for the stale lease.
        // The calls below that need a live session give -401, and no charge reaches billing.
        val charged = score.consumeLocalFeature(AppFeature.CHANGE_SIZE, "record-1", lease)

        assertEquals(-409, (charged as AppResult.Error).code)
        assertEquals(-401, (score.refreshWallet() as AppResult.Error).code)
        assertEquals(-401, (score.getScoreFlowPage(1, 16) as AppResult.Error).code)
        assertTrue(billing.consumeCalls.isEmpty())
    }

    @Test
    fun `charges send the trimmed record id and skip free features`() = runBlocking {
        session.saveLogin(UserProfile(token = "tok-7", userId = 7))
        val lease = assertNotNull(session.captureAuthenticatedSessionLease())
        billing.consumeResult = AppResult.Success(UserUsageBean(score = 4))

        // A blank record id is refused with -403 and IMAGE_PRINT succeeds without a charge, so the
        // call log is still empty.
        assertEquals(-403, (score.consumeLocalFeature(AppFeature.CHANGE_SIZE, "  ", lease) as AppResult.Error).code)
        assertTrue(score.consumeLocalFeature(AppFeature.IMAGE_PRINT, "record-1", lease) is AppResult.Success)
        assertTrue(billing.consumeCalls.isEmpty())

        val charged = score.consumeLocalFeature(AppFeature.CHANGE_SIZE, " record-2 ", lease)
        assertEquals(AppResult.Success(WalletState(score = 4)), charged)
        // The record id arrives trimmed, the token comes from the lease, and the wallet takes the
        // score 4 from the answer.
        assertEquals(listOf(Triple(AppFeature.CHANGE_SIZE.productId, "record-2", "tok-7")), billing.consumeCalls)
        assertEquals(4, score.observeWallet().value.score)
    }

    @Test
    fun `an auth error on a charge ends the session and clears the wallet`() = runBlocking {
        LoginSessionWriter(session, score).save(UserBean(id = 7, token = "tok-7", userUsage = UserUsageBean(score = 9)))
        val lease = assertNotNull(session.captureAuthenticatedSessionLease())
        // Error code 4003 is handled as an authorization failure.
        billing.consumeResult = AppResult.Error(4003, "登录已失效")

        score.consumeLocalFeature(AppFeature.CHANGE_SIZE, "record-1", lease)

        // The charge's result is ignored. Its effect is that the session is marked unauthorized
        // and the wallet and its snapshot flag are reset.
        assertTrue(session.observeSession().value.isUnauthorized)
        assertFalse(session.observeSession().value.isLoggedIn)
        assertEquals(WalletState(), score.observeWallet().value)
        assertFalse(score.observeWalletSnapshotAvailable().value)
    }
}

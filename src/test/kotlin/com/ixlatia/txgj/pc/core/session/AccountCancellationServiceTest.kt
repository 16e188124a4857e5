/*
 * Tests AccountCancellationService as it cancels the current account, records progress in a
 * journal kept in in-memory preferences, and resumes an unfinished cancellation at startup. The
 * cleanup callbacks append the user id they were given, so each test can see which cleanup steps
 * ran. terminalState waits for the service to reach Completed or Failed before anything is
 * asserted.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.score.FakeBillingGateway
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.foundation.preferences.InMemoryPreferences
import com.ixlatia.txgj.pc.foundation.preferences.PreferencesAccountCancellationJournal
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class AccountCancellationServiceTest {
    private val profile = UserProfile(token = "tok-7", userId = 7)
    private val store = FakeCredentialStore()
    private val preferences = InMemoryPreferences()
    private val journal = PreferencesAccountCancellationJournal(preferences)
    private val gateway = FakeAccountGateway()
    private val clearedRecords = mutableListOf<Long>()
    private val clearedPreferences = mutableListOf<Long>()
    /**
     * session and service are vars so a test can rebuild both for a simulated restart. newService
     * reads the current session, so session must be reassigned first.
     */
    private var session = SessionService(store)
    private var service = newService()

    private fun newService() = AccountCancellationService(
        accountGateway = gateway,
        sessionService = session,
        scoreService = ScoreService(session, gateway, FakeBillingGateway()),
        journal = journal,
        clearRecordData = { clearedRecords += it },
        clearPreferenceData = { clearedPreferences += it },
    )

    /**
     * Waits for the first terminal state and gives up with a timeout after 10 000 ms.
     */
    private suspend fun terminalState(): AccountCancellationState = withTimeout(10_000) {
        service.observeState().first {
            it is AccountCancellationState.Completed || it is AccountCancellationState.Failed
        }
    }

    @AfterTest
    fun close() = service.close()

    @Test
    fun `cancelling the account clears its data, credentials and session`() = runBlocking {
        session.saveLogin(profile)

        service.cancelCurrentAccount()

        assertEquals(AccountCancellationState.Completed, terminalState())
        // One cancel request was sent with the login's token, and both cleanups ran for user 7.
        assertEquals(listOf("tok-7"), gateway.cancelTokens)
        assertEquals(listOf(7L), clearedRecords)
        assertEquals(listOf(7L), clearedPreferences)
        assertNull(store.stored)
        assertNull(session.observeSession().value.currentUser)
        assertNull(journal.read())
    }

    @Test
    fun `a rejected request keeps the account, its data and its session`() = runBlocking {
        session.saveLogin(profile)
        // A server refusal makes the run fail with the server's message. Nothing is cleared, the
        // login stays and no journal entry is left.
        gateway.cancelResult = AppResult.Error(1001, "存在未完成订单")

        service.cancelCurrentAccount()

        val failed = assertIs<AccountCancellationState.Failed>(terminalState())
        assertTrue("存在未完成订单" in failed.message)
        assertTrue(clearedRecords.isEmpty())
        assertTrue(session.observeSession().value.isLoggedIn)
        assertEquals(StoredCredentials("tok-7", 7), store.stored)
        assertNull(journal.read())
    }

    @Test
    fun `a confirmed cancellation cut short finishes at the next start without restoring the login`() = runBlocking {
        store.stored = StoredCredentials("tok-7", 7)
        // The journal says the server has already confirmed and only the preference and credential
        // steps remain, as if the app had stopped midway. The fingerprint ties the entry to the
        // stored token.
        journal.write(
            PendingAccountCancellation(
                ownerUserId = 7,
                tokenFingerprint = accountSessionFingerprint("tok-7"),
                phase = AccountCancellationPhase.ServerConfirmed,
                remainingSteps = setOf(AccountCleanupStep.Preferences, AccountCleanupStep.Credentials),
            ),
        )
        session = SessionService(store, backgroundSession = true)
        service = newService()

        // Resuming sends no new cancel request and runs only the remaining steps: preferences are
        // cleared, records are not, and the stored login is removed rather than restored.
        service.restoreSessionAndResumePending()

        assertEquals(AccountCancellationState.Completed, terminalState())
        assertTrue(gateway.cancelTokens.isEmpty())
        assertTrue(clearedRecords.isEmpty())
        assertEquals(listOf(7L), clearedPreferences)
        assertNull(store.stored)
        assertFalse(session.observeSession().value.hasToken)
        assertNull(journal.read())
    }

    @Test
    fun `an unreadable journal holds the saved login back and deletes nothing`() = runBlocking {
        store.stored = StoredCredentials("tok-7", 7)
        // Puts a value under pending_v1 that cannot be read as a pending cancellation, so the
        // service must deal with a damaged journal.
        preferences.put("pending_v1", "garbage")
        session = SessionService(store, backgroundSession = true)
        service = newService()

        service.restoreSessionAndResumePending()

        assertIs<AccountCancellationState.Failed>(terminalState())
        val state = session.observeSession().value
        // The run fails and the session is blocked and not logged in. Credential persistence is
        // switched off, nothing is cleared and the saved credentials stay in the store.
        assertTrue(state.isAccountCancellationBlocked)
        assertFalse(state.isLoggedIn)
        assertFalse(state.isCredentialPersistenceAvailable)
        assertTrue(clearedRecords.isEmpty() && clearedPreferences.isEmpty())
        assertEquals(StoredCredentials("tok-7", 7), store.stored)
    }
}

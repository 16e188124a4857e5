/*
 * Tests the journal that keeps a pending account cancellation in preferences so it can be resumed
 * later. write validates a record and stores it, read parses it back or throws on a malformed one,
 * and clear removes it. Records under pending_v1 are pipe-separated strings that begin with a
 * version number. The tests cover both the current form and an older version 2 form.
 */
package com.ixlatia.txgj.pc.foundation.preferences

import com.ixlatia.txgj.pc.core.session.AccountCancellationPhase
import com.ixlatia.txgj.pc.core.session.AccountCleanupStep
import com.ixlatia.txgj.pc.core.session.PendingAccountCancellation
import com.ixlatia.txgj.pc.core.session.accountSessionFingerprint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class PreferencesAccountCancellationJournalTest {
    private val preferences = InMemoryPreferences()
    private val journal = PreferencesAccountCancellationJournal(preferences)
    /**
     * A real fingerprint, because the journal refuses a raw token in that field.
     */
    private val fingerprint = accountSessionFingerprint("token-1")

    @Test
    fun `a written cancellation reads back until cleared`() {
        val pending = PendingAccountCancellation(
            ownerUserId = 7,
            tokenFingerprint = fingerprint,
            phase = AccountCancellationPhase.ServerConfirmed,
            requestMayHaveBeenSubmitted = true,
            remainingSteps = setOf(AccountCleanupStep.Credentials, AccountCleanupStep.Preferences),
        )
        journal.write(pending)
        // Read through a new journal on the same node, so the value must come from preferences
        // rather than the instance.
        assertEquals(pending, PreferencesAccountCancellationJournal(preferences).read())

        journal.clear()
        assertNull(journal.read())
    }

    @Test
    fun `records that could not be resumed safely are refused on write`() {
        val base = PendingAccountCancellation(7, fingerprint, AccountCancellationPhase.RequestSubmitted)
        // Before the server confirms, no cleanup step may be recorded as done.
        assertFailsWith<IllegalArgumentException> {
            journal.write(base.copy(remainingSteps = setOf(AccountCleanupStep.Credentials)))
        }
        assertFailsWith<IllegalArgumentException> {
            // After server confirmation, an empty set of remaining steps is refused too.
            journal.write(base.copy(phase = AccountCancellationPhase.ServerConfirmed, remainingSteps = emptySet()))
        }
        // A raw token used as the fingerprint, and a user id of 0, are both refused.
        assertFailsWith<IllegalArgumentException> { journal.write(base.copy(tokenFingerprint = "token-1")) }
        assertFailsWith<IllegalArgumentException> { journal.write(base.copy(ownerUserId = 0)) }
        // None of the refused writes left a record behind.
        assertNull(journal.read())
    }

    @Test
    fun `a malformed record fails the read instead of reading as nothing pending`() {
        // A version 3 record in phase RequestSubmitted that lists a cleanup step breaks the same
        // rule write enforces. A record with an unknown phase is malformed too. Both are expected
        // to throw on read.
        preferences.put("pending_v1", "3|7|$fingerprint|RequestSubmitted|false|Credentials")
        assertFailsWith<IllegalStateException> { journal.read() }
        preferences.put("pending_v1", "3|7|$fingerprint|Unknown|false|Credentials")
        assertFailsWith<IllegalStateException> { journal.read() }
    }

    @Test
    fun `a version 2 record reads as not yet submitted`() {
        // The version 2 form has no submitted flag. It is expected to read as the record built
        // from owner, fingerprint and phase alone, without the listed steps.
        preferences.put("pending_v1", "2|7|$fingerprint|RequestSubmitted|RecordsAndCache,Preferences,Credentials")
        assertEquals(
            PendingAccountCancellation(7, fingerprint, AccountCancellationPhase.RequestSubmitted),
            journal.read(),
        )
    }
}

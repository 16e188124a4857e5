/*
 * Tests SessionService with a real LocalFileCredentialStore in a JUnit temporary directory and
 * with FakeCredentialStore. The tests cover a saved login surviving into a new instance,
 * validation of a restored login, and logout when credentials cannot be cleared. They also cover
 * unauthorized marking tied to one token, and leases that stay valid only for the login they were
 * taken under.
 */
package com.ixlatia.txgj.pc.core.session

import com.ixlatia.txgj.pc.foundation.security.LocalFileCredentialStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SessionServiceTest {
    /**
     * JUnit injects a new empty directory for each test, so logins saved here never reach another
     * test.
     */
    @TempDir
    lateinit var directory: Path

    private val profile = UserProfile(token = "tok-7", userId = 7, nickname = "小明")

    @Test
    fun `a saved login is restored by a new instance and counts once validated`() = runBlocking {
        SessionService(LocalFileCredentialStore(directory)).saveLogin(profile)

        // A second instance on the same directory reads what the first wrote, and with
        // backgroundSession it reports restoring until restore is called.
        val restored = SessionService(LocalFileCredentialStore(directory), backgroundSession = true)
        assertTrue(restored.observeSession().value.isRestoring)
        restored.restore()
        val session = restored.observeSession().value
        assertEquals(7, session.currentUser?.userId)
        assertEquals("tok-7", session.token)
        // The restored token is held but not trusted: the session needs validation, does not count
        // as logged in and gives no lease.
        assertTrue(session.requiresValidation)
        assertFalse(session.isLoggedIn)
        assertNull(restored.captureAuthenticatedSessionLease())

        // Only a validation under the same token, tok-7, completes the login and may update the
        // profile.
        assertFalse(restored.saveLoginIfCurrent("other-token", profile))
        assertTrue(restored.saveLoginIfCurrent("tok-7", profile))
        assertTrue(restored.observeSession().value.isLoggedIn)
        assertEquals("小明", restored.observeSession().value.currentUser?.nickname)
    }

    @Test
    fun `logout signs out and the next start restores nothing`() = runBlocking {
        val service = SessionService(LocalFileCredentialStore(directory))
        service.saveLogin(profile)
        val lease = assertNotNull(service.captureAuthenticatedSessionLease())
        var loggedOut = false

        service.logout { loggedOut = true }

        assertTrue(loggedOut)
        assertNull(service.observeSession().value.currentUser)
        assertFalse(service.isAuthenticatedSessionLeaseCurrent(lease))
        // After logout, a new instance with default settings on the same directory finds nothing
        // to restore.
        val next = SessionService(LocalFileCredentialStore(directory))
        next.restore()
        assertNull(next.observeSession().value.currentUser)
    }

    @Test
    fun `logout reports whether the session ended when credentials cannot be cleared`() = runBlocking {
        val store = FakeCredentialStore()
        val service = SessionService(store)
        service.saveLogin(profile)

        store.clearResult = CredentialClearResult(restorationReliablyBlocked = false, fullyCleared = false)
        // When restoring the login cannot be reliably blocked, logout throws with loggedOut false
        // and keeps the session.
        val kept = assertFailsWith<SessionLogoutException> { service.logout() }
        assertFalse(kept.loggedOut)
        assertTrue(service.observeSession().value.isLoggedIn)

        store.clearResult = CredentialClearResult(restorationReliablyBlocked = true, fullyCleared = false)
        // When restoring can be blocked but clearing is incomplete, logout still throws, yet it
        // reports loggedOut true and ends the session.
        val ended = assertFailsWith<SessionLogoutException> { service.logout() }
        assertTrue(ended.loggedOut)
        assertNull(service.observeSession().value.currentUser)
    }

    @Test
    fun `markUnauthorized ends only the session the rejected token belongs to`() = runBlocking {
        val store = FakeCredentialStore()
        val service = SessionService(store)
        service.saveLogin(profile)
        val staleLease = assertNotNull(service.captureAuthenticatedSessionLease())
        service.saveLogin(profile.copy(token = "tok-8"))
        var cleared = 0

        // After the switch to tok-8, the old token and the lease taken under tok-7 are both
        // ignored, and their callback never runs.
        assertFalse(service.markUnauthorized("tok-7") { cleared++ })
        assertFalse(service.markUnauthorized(staleLease) { cleared++ })
        assertTrue(service.observeSession().value.isLoggedIn)

        // The current token ends the session, runs the callback once and removes the stored
        // credentials.
        assertTrue(service.markUnauthorized("tok-8") { cleared++ })
        assertEquals(1, cleared)
        val session = service.observeSession().value
        assertTrue(session.isUnauthorized)
        assertNull(session.currentUser)
        assertNull(store.read())
    }

    @Test
    fun `a lease stays current only while the same login lasts`() = runBlocking {
        val service = SessionService(FakeCredentialStore())
        service.saveLogin(profile)
        val lease = assertNotNull(service.captureAuthenticatedSessionLease())
        var applied = 0

        // Refreshing the same login keeps work started under it valid.
        assertTrue(service.saveLoginIfCurrent("tok-7", profile.copy(nickname = "新昵称")))
        // With the lease current, the block runs and the call returns true.
        assertTrue(service.applyIfAuthenticatedSessionLeaseCurrent(lease) { applied++ })

        service.saveLogin(UserProfile(token = "tok-9", userId = 9))
        // A different login makes the old lease stale, so the block is skipped and applied stays
        // at 1.
        assertFalse(service.isAuthenticatedSessionLeaseCurrent(lease))
        assertFalse(service.applyIfAuthenticatedSessionLeaseCurrent(lease) { applied++ })
        assertEquals(1, applied)
    }
}

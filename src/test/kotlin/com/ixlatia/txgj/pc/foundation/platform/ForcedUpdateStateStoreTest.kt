/*
 * Tests how ForcedUpdateStateStore remembers a forced update on disk and decides which later
 * version observations may change it. reconcile returns whether an observation was accepted and
 * which forced update is still active. loadActive reads the saved state for a given current
 * version code. The state file sits under the temporary app home and is deleted before each test,
 * so tests do not see each other's state.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ForcedUpdateStateStoreTest {
    /**
     * Version 5 and forced. The tests run as version 3, so this update is pending.
     */
    private val forced = VersionInfo(
        versionCode = 5,
        versionName = "1.5.0",
        downloadUrl = "https://download.example/app.dmg",
        updateDescription = "修复问题",
        isForceUpdate = true,
        updateMethod = AppUpdateMethod.Browser,
        supportedStores = listOf("App Store"),
        fileSize = "20 MB",
    )

    @BeforeTest
    fun clearState() {
        // Going through TemporaryAppHome also skips the test when the app paths point outside the
        // temporary home.
        Files.deleteIfExists(TemporaryAppHome.dataDirectory().resolve("update/forced-update-state.json"))
    }

    @Test
    fun `a forced update is remembered until the app reaches it`() {
        // A forced version above the current one is accepted and saved.
        val first = ForcedUpdateStateStore.reconcile(forced, currentVersionCode = 3, allowSameVersionDecision = false)
        assertTrue(first.accepted)
        assertEquals(forced, first.activeForcedUpdate)
        assertEquals(forced, ForcedUpdateStateStore.loadActive(currentVersionCode = 3))

        // An older observation cannot lift the remembered forced update.
        val older = ForcedUpdateStateStore.reconcile(
            forced.copy(versionCode = 4, isForceUpdate = false),
            currentVersionCode = 3,
            allowSameVersionDecision = true,
        )
        assertFalse(older.accepted)
        assertEquals(forced, older.activeForcedUpdate)

        // Once the current version reaches 5, the forced update no longer applies.
        assertNull(ForcedUpdateStateStore.loadActive(currentVersionCode = 5))
        // Version 3 now reads nothing as well, so the load at version 5 is expected to have
        // dropped the saved state.
        assertNull(ForcedUpdateStateStore.loadActive(currentVersionCode = 3))
    }

    @Test
    fun `a newer optional version clears the forced update`() {
        ForcedUpdateStateStore.reconcile(forced, currentVersionCode = 3, allowSameVersionDecision = false)

        // An optional version 6 is newer than the remembered forced version 5, so it is accepted
        // and clears it.
        val newer = ForcedUpdateStateStore.reconcile(
            forced.copy(versionCode = 6, isForceUpdate = false),
            currentVersionCode = 3,
            allowSameVersionDecision = false,
        )

        assertTrue(newer.accepted)
        assertNull(newer.activeForcedUpdate)
        assertNull(ForcedUpdateStateStore.loadActive(currentVersionCode = 3))
    }
}

/*
 * Runs the shell's version check end to end against a stubbed HTTP server and reads the outcome
 * from AppShellCoordinator.state. Each test hands one StubServer to check. check builds a full
 * AppDependencies graph around that server's client through dependencies, then calls
 * checkForUpdates. The stubs here ignore the request, so whatever path the check asks for gets the
 * same body. A saved forced-update state file under the temporary app home is deleted before each
 * test, so what one test leaves there cannot change the next one's result.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.appshell.DeferredImageEngine
import com.ixlatia.txgj.pc.appshell.MainWorkspaceDependencies
import com.ixlatia.txgj.pc.appshell.MemoryPreviewPreferences
import com.ixlatia.txgj.pc.appshell.MineDependencies
import com.ixlatia.txgj.pc.appshell.PreviewGuestCredentialStore
import com.ixlatia.txgj.pc.appshell.RecordsDependencies
import com.ixlatia.txgj.pc.appshell.SettingsDependencies
import com.ixlatia.txgj.pc.appshell.WorkbenchDependencies
import com.ixlatia.txgj.pc.core.network.PaymentOrderService
import com.ixlatia.txgj.pc.core.platform.ExternalNavigator
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.core.record.RecordService
import com.ixlatia.txgj.pc.core.score.ScoreService
import com.ixlatia.txgj.pc.core.session.AccountCancellationService
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.settings.SettingsLinks
import com.ixlatia.txgj.pc.core.settings.SettingsService
import com.ixlatia.txgj.pc.feature.image.workbench.export.ImageWorkbenchExecutionService
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.network.json
import com.ixlatia.txgj.pc.foundation.platform.TemporaryAppHome
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.foundation.preferences.PreferencesAccountCancellationJournal
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import androidx.compose.material3.SnackbarHostState
import io.ktor.http.HttpStatusCode
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/** The version check the shell runs at start and from the check button (current version 100). */
class VersionCheckTest {
    /**
     * Runs before every test, and deleteIfExists makes it a no-op when no earlier check wrote the
     * file.
     */
    @BeforeTest
    fun forgetEarlierChecks() {
        Files.deleteIfExists(TemporaryAppHome.dataDirectory().resolve("update").resolve("forced-update-state.json"))
    }

    /**
     * Builds a fresh shell, runs one check and returns the shell for the caller's assertions. The
     * runBlocking scope goes both to the command coordinator and to checkForUpdates. runBlocking
     * waits for every child coroutine started in it, so any work the check launches has finished
     * before the assertions run.
     */
    private fun check(server: StubServer): AppShellCoordinator {
        val shell = AppShellCoordinator()
        runBlocking {
            val commands = AppShellCommandCoordinator(shell, PlatformUpdateCoordinator(), AppMessageHostState(SnackbarHostState()), this)
            checkForUpdates(shell, this, dependencies(server), commands)
        }
        // Whatever the server answered, the checking flag must be cleared once the check is done,
        // and every test goes through this assertion.
        assertFalse(shell.state.checkingVersion)
        return shell
    }

    @Test
    fun `the same version is reported up to date`() {
        // The answer's versionCode 100 equals the current version 100, so there is no newer
        // release: a message is shown, no latest version is stored and the title bar stays Idle.
        val shell = check(StubServer { json("""{"code":0,"result":{"versionCode":100,"versionName":"1.2.0"}}""") })

        assertEquals("当前已是最新版本。", shell.state.versionCheckMessage)
        assertFalse(shell.state.versionCheckFailed)
        assertNull(shell.state.latestVersionInfo)
        assertEquals(AppUpdateTitleBarState.Idle, shell.state.updateTitleBarState)
    }

    @Test
    fun `a newer version is published to the title bar`() {
        val shell = check(
            StubServer {
                // versionCode 101 is above the current 100, so the answer becomes
                // latestVersionInfo and the title bar turns Ready, with no message and no failure
                // flag.
                json("""{"code":0,"result":{"versionCode":101,"versionName":"1.3.0","downloadUrl":"https://dl.example/a.exe","updateMethod":"browser"}}""")
            },
        )

        assertEquals(101, shell.state.latestVersionInfo?.versionCode)
        assertEquals(AppUpdateTitleBarState.Ready, shell.state.updateTitleBarState)
        assertNull(shell.state.versionCheckMessage)
        assertFalse(shell.state.versionCheckFailed)
    }

    @Test
    fun `a server failure or an invalid answer fails the check`() {
        // A 500 status with an empty body gives the retry-after-checking-the-network message and
        // sets the failure flag.
        val down = check(StubServer { json("", HttpStatusCode.InternalServerError) })
        assertEquals("暂时无法检查更新，请检查网络后重试。", down.state.versionCheckMessage)
        assertTrue(down.state.versionCheckFailed)

        // Here the transport succeeds but versionCode 0 is rejected as invalid. That gets a
        // different message from the server failure above, still sets the failure flag and stores
        // no latest version.
        val invalid = check(StubServer { json("""{"code":0,"result":{"versionCode":0}}""") })
        assertEquals("版本信息无效或已过期，请稍后重试。", invalid.state.versionCheckMessage)
        assertTrue(invalid.state.versionCheckFailed)
        assertNull(invalid.state.latestVersionInfo)
    }

    /**
     * Builds every dependency the shell needs from one KtorGatewayBundle on the stub's client,
     * passed wherever a gateway of any kind is expected. Preferences are in memory, split into an
     * app node and an account-cancellation node, and the session uses the guest credential store.
     */
    private fun dependencies(server: StubServer): AppDependencies {
        val gateways = KtorGatewayBundle(httpClient = server.client)
        val preferences = MemoryPreviewPreferences()
        val appPreferences = AppPreferences(preferences.node("app"))
        val sessionService = SessionService(PreviewGuestCredentialStore)
        val scoreService = ScoreService(sessionService, gateways, gateways)
        val loginService = LoginService(gateways, gateways, sessionService, scoreService)
        val recordService = NoRecords
        // Both cleanup callbacks do nothing, so even if cancellation ran here it would touch no
        // stored data.
        val cancellation = AccountCancellationService(
            gateways, sessionService, scoreService,
            PreferencesAccountCancellationJournal(preferences.node("account-cancellation")),
            clearRecordData = {}, clearPreferenceData = {},
        )
        // The navigator reports success without opening anything, so no browser is launched from a
        // test.
        val settingsService = SettingsService(
            metadataGateway = gateways,
            externalNavigator = object : ExternalNavigator {
                override fun open(url: String): Result<Unit> = Result.success(Unit)
            },
            appPlatform = "windows",
            links = SettingsLinks("https://app.example/t", "https://app.example/p", "https://app.example/v", "https://app.example/"),
        )
        // The image engine factory throws if it is ever called, so a check that reached image
        // processing would fail loudly instead of passing.
        return AppDependencies(
            appPreferences = appPreferences,
            sessionService = sessionService,
            loginService = loginService,
            accountCancellationService = cancellation,
            recordService = recordService,
            fileTransferGateway = gateways,
            workspace = MainWorkspaceDependencies(
                appPreferences = appPreferences,
                workbench = WorkbenchDependencies(
                    ImageWorkbenchExecutionService(DeferredImageEngine { error("unused") }, recordService, gateways, gateways),
                    sessionService,
                    scoreService,
                ),
                records = RecordsDependencies(recordService, sessionService, gateways, gateways),
                mine = MineDependencies(loginService, sessionService, scoreService, PaymentOrderService(gateways, null), cancellation),
                settings = SettingsDependencies(sessionService, scoreService, settingsService),
            ),
        )
    }

    /**
     * A RecordService holding nothing: writes return the given record or do nothing, and lookups
     * give null or an empty list.
     */
    private object NoRecords : RecordService {
        override fun observeRecords(): StateFlow<List<ProcessingRecord>> = MutableStateFlow(emptyList())
        override suspend fun refresh() = Unit
        override suspend fun createRecord(record: ProcessingRecord, expectedOwnerUserId: Long?) = record
        override suspend fun createRecordWithChildren(
            record: ProcessingRecord,
            children: List<ProcessingRecord>,
            expectedOwnerUserId: Long?,
            ensureSessionCurrent: suspend () -> Unit,
        ) = record
        override suspend fun replaceRecord(record: ProcessingRecord, expectedOwnerUserId: Long?) = Unit
        override suspend fun getRecord(id: Long, expectedOwnerUserId: Long?): ProcessingRecord? = null
        override suspend fun getBatchItems(parentBatchId: Long, expectedOwnerUserId: Long?) = emptyList<ProcessingRecord>()
        override suspend fun deleteRecord(id: Long) = Unit
    }
}

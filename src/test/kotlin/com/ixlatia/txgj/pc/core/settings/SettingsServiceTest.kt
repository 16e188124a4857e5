/*
 * Tests the settings service against a stub HTTP server: the version check's query and response
 * decoding, feedback posting with the session token, and the four settings links. service wires a
 * real Ktor metadata gateway to the stub and a navigator that records each URL into opened. Each
 * test then inspects the stub's last request or that list.
 */
package com.ixlatia.txgj.pc.core.settings

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.platform.ExternalNavigator
import com.ixlatia.txgj.pc.foundation.network.KtorAppMetadataGateway
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.network.form
import com.ixlatia.txgj.pc.foundation.network.json
import kotlinx.coroutines.runBlocking
import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class SettingsServiceTest {
    private val opened = mutableListOf<String>()

    /**
     * platform defaults to windows; the macOS test passes macos and expects it to be replaced by
     * an architecture-specific name.
     */
    private fun service(server: StubServer, platform: String = "windows") = SettingsService(
        metadataGateway = KtorAppMetadataGateway(server.client, tokenProvider = { "session" }),
        externalNavigator = object : ExternalNavigator {
            override fun open(url: String): Result<Unit> = Result.success(Unit).also { opened += url }
        },
        appPlatform = platform,
        links = SettingsLinks(
            userAgreementUrl = "https://app.example/terms.html",
            privacyPolicyUrl = "https://app.example/privacy.html",
            vipAgreementUrl = "https://app.example/vip-agreement.html",
            officialWebsiteUrl = "https://app.example/",
        ),
    )

    @Test
    fun `version check sends the bundled version and decodes the offer`() = runBlocking {
        val server = StubServer {
            json(
                """{"code":0,"result":{"versionCode":101,"versionName":"1.3.0","downloadUrl":"https://dl.example/a.exe",
                   "updateMethod":"browser","supportedStores":[" a","a",""],"isForceUpdate":true,"updateDescription":null}}""",
            )
        }

        val info = (service(server).checkVersion() as AppResult.Success).data

        // The request carries the current version code 100, the name 1.2.0 and the platform as
        // query parameters.
        assertEquals(
            "https://bus.example/app/checkVersion?currentVersionCode=100&currentVersionName=1.2.0&platform=windows",
            server.last.url.toString(),
        )
        // Unlike feedback, the version check is expected to go out without the session token
        // header.
        assertNull(server.last.headers["token"])
        assertEquals(AppUpdateMethod.Browser, info.updateMethod)
        // The stores " a", "a" and "" must decode to just a, so entries are trimmed, blanks
        // dropped and duplicates merged.
        assertEquals(listOf("a"), info.supportedStores)
        // A null updateDescription is expected to decode to an empty string.
        assertEquals("", info.updateDescription)
        assertEquals(AppVersionUpdateAvailability.Downloadable, info.updateAvailability)
        assertEquals("1.3.0", info.updateDisplayName)
    }

    @Test
    fun `macOS asks for the build of its CPU architecture`() = runBlocking {
        val server = StubServer { json("""{"code":0,"result":{"versionCode":100}}""") }
        // The expected value follows the JVM the test runs on, so each machine checks the arm64 or
        // x64 branch; any other architecture maps to macos-unsupported.
        val expected = when (System.getProperty("os.arch").lowercase(Locale.ROOT)) {
            "aarch64", "arm64" -> "macos-arm64"
            "x86_64", "x64", "amd64" -> "macos-x64"
            else -> "macos-unsupported"
        }

        val info = (service(server, platform = "macos").checkVersion() as AppResult.Success).data

        assertEquals(expected, server.last.url.parameters["platform"])
        // A reply with versionCode 100, equal to the current code, must count as up to date.
        assertEquals(AppVersionUpdateAvailability.UpToDate, info.updateAvailability)
    }

    @Test
    fun `feedback is posted with the session token`() = runBlocking {
        val server = StubServer { json("""{"code":0,"message":"ok","result":null}""") }

        val result = service(server).sendFeedback("很好用")

        assertEquals(AppResult.Success(Unit), result)
        assertEquals("https://bus.example/feedBack/add", server.last.url.toString())
        assertEquals(mapOf("content" to "很好用"), server.last.form())
        assertEquals("session", server.last.headers["token"])
    }

    @Test
    fun `settings links open their own pages`() {
        // The stub fails on any request, so opening the links must not touch the network.
        val settings = service(StubServer { error("no request expected") })

        settings.openUserTerms()
        settings.openPrivacyPolicy()
        settings.openVipAgreement()
        settings.openOfficialWebsite()

        // The navigator must be called once per link, in call order, with the configured URL.
        assertEquals(
            listOf(
                "https://app.example/terms.html",
                "https://app.example/privacy.html",
                "https://app.example/vip-agreement.html",
                "https://app.example/",
            ),
            opened,
        )
    }
}

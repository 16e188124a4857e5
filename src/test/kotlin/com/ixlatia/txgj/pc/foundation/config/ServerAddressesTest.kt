/*
 * Checks how ServerAddresses picks the bus, files and WeChat servers from system properties, which
 * withProperties sets only for its block. It also checks that KtorGatewayBundle sends its requests
 * to those servers. A blank property keeps the built-in address. A set one is trimmed and ends in
 * exactly one slash. Environment variables can also set the addresses, so each default check runs
 * only when its variable is absent.
 */
package com.ixlatia.txgj.pc.foundation.config

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.foundation.network.KtorGatewayBundle
import com.ixlatia.txgj.pc.foundation.network.StubServer
import com.ixlatia.txgj.pc.foundation.network.json
import com.ixlatia.txgj.pc.foundation.network.withProperties
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ServerAddressesTest {
    @Test
    fun `without a setting the built-in addresses stand`() {
        // Blank and empty values count as unset.
        withProperties("txgj.server.bus" to " ", "txgj.server.files" to "", "txgj.server.wechat" to "") {
            // A set environment variable would change the expected value, so the check is skipped
            // then.
            if (System.getenv("TXGJ_SERVER_BUS") == null) assertEquals("https://bus.example/", ServerAddresses.bus)
            if (System.getenv("TXGJ_SERVER_FILES") == null) assertEquals("https://files.example/", ServerAddresses.files)
            if (System.getenv("TXGJ_SERVER_WECHAT") == null) {
                assertEquals("https://open.weixin.qq.com/connect/qrcode/U", ServerAddresses.weChat("https://open.weixin.qq.com/connect/qrcode/U"))
            }
        }
    }

    @Test
    fun `a setting moves the addresses to another server`() {
        withProperties(
            "txgj.server.bus" to "http://localhost:9000",
            "txgj.server.files" to "http://localhost:9001//",
            "txgj.server.wechat" to " http://localhost:9002/ ",
        ) {
            // A missing trailing slash is added.
            assertEquals("http://localhost:9000/", ServerAddresses.bus)
            // A double trailing slash becomes one.
            assertEquals("http://localhost:9001/", ServerAddresses.files)
            // The given WeChat URL keeps its path and query but takes its scheme, host and port
            // from the trimmed setting.
            assertEquals(
                "http://localhost:9002/connect/l/qrconnect?uuid=U",
                ServerAddresses.weChat("https://long.open.weixin.qq.com/connect/l/qrconnect?uuid=U"),
            )
        }
    }

    @Test
    fun `the gateway bundle sends its requests to the configured servers`() = runBlocking {
        // The upload path is answered with a url result, and every other path with a score result.
        val server = StubServer { request ->
            if (request.url.encodedPath == "/api/files/upload") json("""{"code":0,"result":{"url":"u"}}""")
            else json("""{"code":0,"result":{"score":1}}""")
        }
        val image = createTempFile("txgj-upload", ".png").toFile()
        try {
            withProperties("txgj.server.bus" to "http://127.0.0.1:9000/", "txgj.server.files" to "http://127.0.0.1:9001/") {
                // Built inside the block, so the bundle reads the properties while they are set.
                val bundle = KtorGatewayBundle(tokenProvider = { "session" }, httpClient = server.client)
                assertTrue(bundle.getUserUsage("t") is AppResult.Success)
                assertTrue(bundle.uploadImageFile(image, "t") is AppResult.Success)
            }
            // An explicit baseUrlProvider sends the usage call to its own server, outside
            // withProperties.
            val previewBundle = KtorGatewayBundle(baseUrlProvider = { "http://127.0.0.1:9005/" }, httpClient = server.client)
            // Only the request's URL matters here, so the result is ignored.
            previewBundle.getUserUsage("t")
        } finally {
            // The temp file is deleted in finally, so it goes even when an assertion fails.
            File(image.path).delete()
        }

        // The full URLs are checked in call order: usage and upload on the configured servers,
        // then usage on the provider's server.
        assertEquals(
            listOf("http://127.0.0.1:9000/usage/get", "http://127.0.0.1:9001/api/files/upload", "http://127.0.0.1:9005/usage/get"),
            server.requests.map { it.url.toString() },
        )
    }
}

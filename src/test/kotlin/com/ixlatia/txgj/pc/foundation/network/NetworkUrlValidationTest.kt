/*
 * Tests three URL helpers. normalizedUrlMatching compares a string against an expected URI's
 * scheme, host, port and path. requireTrustedHttpsUri admits only https on a listed host.
 * normalizedDownloadUrl keeps only http or https URLs. A match returns the input trimmed but
 * otherwise as written; a mismatch gives null, or an IllegalStateException carrying the caller's
 * message.
 */
package com.ixlatia.txgj.pc.foundation.network

import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull

class NetworkUrlValidationTest {
    /**
     * Has no explicit port, so a match is expected to accept the https default of 443.
     */
    private val callback = URI("https://auth.example/wechat/oauth/callback")

    @Test
    fun `a URL matches only the expected scheme, host, port and path`() {
        // Scheme and host compare without regard to case, and the explicit port 443 matches. The
        // returned string keeps its original casing with only the outer spaces trimmed.
        assertEquals(
            "HTTPS://AUTH.example:443/wechat/oauth/callback",
            " HTTPS://AUTH.example:443/wechat/oauth/callback ".normalizedUrlMatching(callback, allowQuery = false),
        )
        assertNull("http://auth.example/wechat/oauth/callback".normalizedUrlMatching(callback, allowQuery = false))
        assertNull("https://auth.example:8443/wechat/oauth/callback".normalizedUrlMatching(callback, allowQuery = false))
        // User info is refused even though the host matches.
        assertNull("https://u@auth.example/wechat/oauth/callback".normalizedUrlMatching(callback, allowQuery = false))
        // A trailing slash makes the path differ.
        assertNull("https://auth.example/wechat/oauth/callback/".normalizedUrlMatching(callback, allowQuery = false))
        // A host that only begins with the expected host is not a match.
        assertNull("https://auth.example.evil/wechat/oauth/callback".normalizedUrlMatching(callback, allowQuery = false))
    }

    @Test
    fun `query and fragment are allowed only as asked`() {
        // With allowQuery false, any query is rejected.
        assertNull("https://auth.example/wechat/oauth/callback?a=1".normalizedUrlMatching(callback, allowQuery = false))
        assertEquals(
            "https://auth.example/wechat/oauth/callback?a=1#wechat_redirect",
            "https://auth.example/wechat/oauth/callback?a=1#wechat_redirect"
                .normalizedUrlMatching(callback, allowQuery = true, allowedFragment = "wechat_redirect"),
        )
        // A fragment is rejected unless it equals allowedFragment, even when queries are allowed.
        assertNull("https://auth.example/wechat/oauth/callback#x".normalizedUrlMatching(callback, allowQuery = true))
    }

    @Test
    fun `update URLs must be https on a trusted host`() {
        val trusted = setOf("dl.example")

        // Host comparison ignores case, and the parsed URI is returned.
        assertEquals(URI("https://DL.example/app.dmg"), requireTrustedHttpsUri("https://DL.example/app.dmg", trusted, "bad"))
        // Plain http, an unlisted host, user info and an unparseable string each throw with the
        // given message.
        listOf("http://dl.example/app.dmg", "https://other.example/app.dmg", "https://u@dl.example/a", "not a url").forEach { url ->
            val error = assertFailsWith<IllegalStateException> { requireTrustedHttpsUri(url, trusted, "更新地址无效") }
            assertEquals("更新地址无效", error.message)
        }
    }

    @Test
    fun `download URLs must be http or https`() {
        // Percent-encoding is kept as written.
        assertEquals("https://cdn.example/a%20b.png", "https://cdn.example/a%20b.png".normalizedDownloadUrl())
        assertNull("ftp://cdn.example/a.png".normalizedDownloadUrl())
        // A relative URL has no scheme and is refused.
        assertNull("/relative/a.png".normalizedDownloadUrl())
    }
}

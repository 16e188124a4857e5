/*
 * Converts two text replies into result objects: XML into a uuid and redirect URI, and a script
 * into a numeric status and a code. The XML is parsed with doctype declarations refused. The
 * script is scanned by regexes for window assignments, each read through one helper that yields
 * the first capture group or null.
 */
package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.core.network.WeChatOAuthQrCodePollResult
import com.ixlatia.txgj.pc.core.network.WeChatOAuthQrCodeResult

import java.io.ByteArrayInputStream
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.text.Regex

fun parseWeChatQrCode(xml: String): WeChatOAuthQrCodeResult {
    val factory = DocumentBuilderFactory.newInstance().apply {
        isExpandEntityReferences = false
        // With this feature set, a document containing a DOCTYPE makes parse throw instead of
        // being processed.
        setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    }
    val document = factory.newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray(StandardCharsets.UTF_8)))
    // Only the first matching element is read, and a missing element yields an empty string rather
    // than null.
    val uuid = document.getElementsByTagName("uuid").item(0)?.textContent?.trim().orEmpty()
    val redirectUri = document.getElementsByTagName("redirect_uri").item(0)?.textContent?.trim().orEmpty()
    return WeChatOAuthQrCodeResult(uuid = uuid, redirectUri = redirectUri)
}

fun parseWeChatQrCodePollResult(script: String): WeChatOAuthQrCodePollResult {
    // No errcode, or digits too large for Int, give 0; "window.wx_errcode=408" gives 408.
    val status = firstCapturedValue(WeChatQrCodePollStatusRegex, script)?.toIntOrNull() ?: 0
    val code = parseWeChatQrCodePollCode(script)
    return WeChatOAuthQrCodePollResult(status, code)
}

// Uses window.wx_code if present, otherwise the code parameter of window.wx_redirecturl.
private fun parseWeChatQrCodePollCode(script: String): String {
    return firstCapturedValue(WeChatQrCodePollCodeRegex, script)?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?: firstCapturedValue(WeChatQrCodePollRedirectUrlRegex, script)?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let { redirectUrl ->
                firstCapturedValue(WeChatQrCodePollRedirectCodeRegex, redirectUrl)
                    ?.let { URLDecoder.decode(it, StandardCharsets.UTF_8) }
                    .orEmpty()
                    .trim()
            }
            .orEmpty()
}

/**
 * Returns group 1 of the first match, or null when nothing matches.
 */
private fun firstCapturedValue(regex: Regex, input: String): String? = regex.find(input)?.groupValues?.get(1)

private val WeChatQrCodePollStatusRegex = Regex("window\\.wx_errcode\\s*=\\s*(\\d+)")
private val WeChatQrCodePollCodeRegex = Regex("window\\.wx_code\\s*=\\s*[\"']([^\"']*)[\"']")
private val WeChatQrCodePollRedirectUrlRegex = Regex("window\\.wx_redirecturl\\s*=\\s*[\"']([^\"']*)[\"']")
/**
 * Matches code at the start or after ? or &, stopping at & or #; in "cb?code=ab%2Bc&state=1" it
 * captures ab%2Bc, decoded to ab+c.
 */
private val WeChatQrCodePollRedirectCodeRegex = Regex("(?:^|[?&])code=([^&#]*)")

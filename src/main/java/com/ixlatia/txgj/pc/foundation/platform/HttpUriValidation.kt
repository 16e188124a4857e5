/*
 * Parses a trimmed string into a URI that is kept only if it has an http or https scheme, a
 * non-blank host, no user info and a port that is unset (-1) or within range; requireHttpUri turns
 * a rejection into an IllegalStateException carrying the given message.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.net.URI
import java.net.URISyntaxException

internal fun String.httpUriOrNull(): URI? {
    val parsed = try {
        URI(trim())
    } catch (e: URISyntaxException) {
        return null
    }
    return parsed.takeIf { uri ->
        (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
            !uri.host.isNullOrBlank() &&
            uri.rawUserInfo == null &&
            uri.port in -1..65535
    }
}

internal fun requireHttpUri(value: String, errorMessage: String): URI =
    checkNotNull(value.httpUriOrNull()) { errorMessage }

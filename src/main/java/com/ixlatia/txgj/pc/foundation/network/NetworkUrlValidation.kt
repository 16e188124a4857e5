package com.ixlatia.txgj.pc.foundation.network

import com.ixlatia.txgj.pc.foundation.platform.httpUriOrNull
import java.net.URI
import java.util.Locale

fun String.normalizedDownloadUrl(): String? = httpUriOrNull()?.toASCIIString()

/**
 * Accepts only an https URL whose host, lowercased, is one of trustedHosts; otherwise throws with
 * errorMessage.
 */
fun requireTrustedHttpsUri(url: String, trustedHosts: Set<String>, errorMessage: String): URI =
    checkNotNull(
        url.httpUriOrNull()?.takeIf { uri ->
            uri.scheme.equals("https", ignoreCase = true) && uri.host.lowercase(Locale.ROOT) in trustedHosts
        },
    ) { errorMessage }

fun String.normalizedUrlMatching(
    expected: URI,
    allowQuery: Boolean,
    allowedFragment: String? = null,
): String? = httpUriOrNull()
    ?.takeIf { uri ->
        uri.scheme.equals(expected.scheme, ignoreCase = true) &&
            uri.host.equals(expected.host, ignoreCase = true) &&
            uri.effectivePort() == expected.effectivePort() &&
            uri.rawUserInfo == null &&
            uri.rawPath == expected.rawPath &&
            (allowQuery || uri.rawQuery == null) &&
            uri.rawFragment == allowedFragment
    }
    ?.toASCIIString()

// Explicit port, or the default port for http/https, or -1 for other schemes.
private fun URI.effectivePort(): Int =
    port.takeIf { it >= 0 } ?: when (scheme.lowercase()) {
        "https" -> 443
        "http" -> 80
        else -> -1
    }

/*
 * Hashes a session token into a SHA-256 hex fingerprint and checks whether a string has exactly
 * that fingerprint's shape.
 */
@file:JvmName("AccountCancellationJournalKt")

package com.ixlatia.txgj.pc.core.session

import java.security.MessageDigest

internal fun accountSessionFingerprint(token: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Because the token is trimmed first, tokens that differ only in outer whitespace share a
    // fingerprint; the 32 digest bytes become 64 lowercase hex digits.
    return digest.digest(token.trim().toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { "%02x".format(it) }
}

/**
 * Accepts only 64 lowercase hex characters, which matches accountSessionFingerprint output.
 */
internal fun String.isAccountSessionFingerprint(): Boolean =
    length == 64 && all { it in '0'..'9' || it in 'a'..'f' }

/*
 * String helpers that clean optional values read from string maps.
 */
package com.ixlatia.txgj.pc.core.network

internal fun String?.normalizedOrNull(): String? {
    if (this == null) return null
    val value = trim()
    // Trims first, so " NULL " and blank text both become null, while " a " becomes "a".
    return value.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}

internal fun Map<String, String>.stringValue(key: String): String? {
    return this[key].normalizedOrNull()
}

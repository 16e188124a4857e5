/*
 * Null-tolerant price helpers; a null or blank display price shows as "0.00".
 */
package com.ixlatia.txgj.pc.core.network

internal fun String?.toDisplayPrice(): String {
    return this?.trim().orEmpty().ifEmpty { "0.00" }
}

internal fun String?.toNonNegativePrice(): Double {
    val value = this?.trim()?.toDoubleOrNull() ?: return 0.0
    // NaN, infinities and negative values all become 0.0.
    return if (value.isFinite()) value.coerceAtLeast(0.0) else 0.0
}

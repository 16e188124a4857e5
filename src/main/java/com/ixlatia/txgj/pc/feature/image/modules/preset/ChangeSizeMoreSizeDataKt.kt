/*
 * Small helpers for the more-size list: the reserved tab names, keyword matching for a size, and
 * compact number text.
 */
@file:JvmName("ChangeSizeMoreSizeDataKt")

package com.ixlatia.txgj.pc.feature.image.modules.preset

internal val MoreSizeReservedCategoryNames = setOf("全部", "热门")

/**
 * Matching ignores case. For 1920 by 1080, both "20x10" and "0 x 1" match.
 */
internal fun ChangeSizeMoreSizeInfo.matches(keyword: String): Boolean {
    return name.contains(keyword, ignoreCase = true) ||
        description.contains(keyword, ignoreCase = true) ||
        "${widthPx}x$heightPx".contains(keyword, ignoreCase = true) ||
        "${widthPx} x $heightPx".contains(keyword, ignoreCase = true)
}

/**
 * A zero fraction is dropped, so 300.0 gives "300" while 2.5 stays "2.5".
 */
internal fun Double.cleanDecimal(): String {
    val value = toInt()
    return if (this == value.toDouble()) value.toString() else toString()
}

/*
 * Holds one VIP price option and exposes cleaned-up views of it: a name with a fixed fallback, a
 * price that prefers the Apple display string, and a priority clamped at zero.
 */
package com.ixlatia.txgj.pc.core.network

data class VipPriceBean(
    val id: Int = 0,
    private val name: String? = null,
    private val price: String? = null,
    private val type: Int = 0,
    private val priority: Int = 0,
    private val des: String? = null,
    private val delFlag: Int = 0,
    private val dayScore: Int = 0,
    val appleProductId: String? = null,
    private val appleDisplayPrice: String? = null
) {
    /**
     * Null, empty and whitespace-only names all fall back to the same label.
     */
    val displayName: String
        get() = name?.trim()?.ifEmpty { "VIP套餐" } ?: "VIP套餐"

    val displayPrice: String
        get() = appleDisplayPrice ?: "¥${price.toDisplayPrice()}"

    /**
     * An option is offered only with a positive id, delFlag 0 and a price that converts above 0.0.
     */
    val isAvailable: Boolean
        get() = id > 0 && delFlag == 0 && price.toNonNegativePrice() > 0.0

    val safePriority: Int
        get() = priority.coerceAtLeast(0)

    val displayDescription: String
        get() = des?.trim().orEmpty()
}

/*
 * Models a purchasable points package, deriving clamped counts, a shown price and availability
 * from raw fields.
 */
package com.ixlatia.txgj.pc.core.network

data class ScorePriceBean(
    val id: Int = 0,
    private val num: Int = 0,
    private val price: String? = null,
    private val type: Int = 0,
    private val priority: Int = 0,
    private val delFlag: Int = 0,
    val appleProductId: String? = null,
    private val appleDisplayPrice: String? = null,
) {
    val safeNum: Int
        get() = num.coerceAtLeast(0)

    val displayPrice: String
        get() = appleDisplayPrice ?: "¥${price.toDisplayPrice()}"

    val safePriority: Int
        get() = priority.coerceAtLeast(0)

    fun isAvailable(): Boolean {
        // An unparsable or zero price makes the item unavailable.
        return id > 0 &&
            delFlag == 0 &&
            safeNum > 0 &&
            price.toNonNegativePrice() > 0.0
    }
}

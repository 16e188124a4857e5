/*
 * Carries one VIP price entry decoded from JSON.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * Each default lets a missing JSON key decode as zero or null.
 */
@Serializable
data class VipPriceDto(
    val id: Int = 0,
    val name: String? = null,
    val price: String? = null,
    val type: Int = 0,
    val priority: Int = 0,
    val des: String? = null,
    val delFlag: Int = 0,
    val dayScore: Int = 0,
    val appleProductId: String? = null,
)

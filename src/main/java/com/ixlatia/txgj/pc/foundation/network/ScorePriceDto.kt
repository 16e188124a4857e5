package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * 积分价格套餐响应
 */
@Serializable
data class ScorePriceDto(
    val id: Int = 0,
    val num: Int = 0,
    val price: String? = null,
    val type: Int = 0,
    val priority: Int = 0,
    val delFlag: Int = 0,
    val appleProductId: String? = null,
)

package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * 支付状态结果。
 *
 * orderId 用 [FlexibleStringSerializer] 解析，payStatus 用 [FlexibleIntSerializer] 解析。
 */
@Serializable
data class PayStatusResultDto(
    @Serializable(with = FlexibleStringSerializer::class)
    val orderId: String = "",
    @Serializable(with = FlexibleIntSerializer::class)
    val payStatus: Int = 0,
    val paid: Boolean = false,
    val payTime: String? = null,
    val payChannel: String? = null,
)

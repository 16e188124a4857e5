/*
 * Serializable Alipay web-order response whose fields default to empty; orderId is read through
 * FlexibleStringSerializer.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class AlipayWebOrderResultDto(
    val formHtml: String = "",
    @Serializable(with = FlexibleStringSerializer::class)
    val orderId: String = "",
    val payChannel: String = "",
)

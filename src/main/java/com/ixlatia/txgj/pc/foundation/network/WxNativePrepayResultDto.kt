/*
 * Deserializes a prepay response where absent keys become empty strings, and orderId is read
 * through FlexibleStringSerializer.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class WxNativePrepayResultDto(
    val codeUrl: String = "",
    @Serializable(with = FlexibleStringSerializer::class) val orderId: String = "",
    val payChannel: String = "",
)

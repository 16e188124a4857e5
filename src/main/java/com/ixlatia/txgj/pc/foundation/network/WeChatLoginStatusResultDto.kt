/*
 * Deserialized login status; absent fields default to "pending" with no user or message.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class WeChatLoginStatusResultDto(
    val status: String = "pending",
    val user: UserDto? = null,
    val message: String? = null
)

/*
 * Deserialized OAuth start reply; absent fields become empty strings and zero expiry.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class WeChatOAuthInitResultDto(
    val state: String = "",
    val authUrl: String = "",
    val expiresIn: Int = 0
)

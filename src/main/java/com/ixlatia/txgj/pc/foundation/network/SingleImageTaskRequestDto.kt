/*
 * Serializable payload pairing a required main image URL with an optional prompt that defaults to
 * null.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class SingleImageTaskRequestDto(
    val mainImageUrl: String,
    val prompt: String? = null,
)

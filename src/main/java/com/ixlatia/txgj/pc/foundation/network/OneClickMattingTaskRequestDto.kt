/*
 * Serializable request body pairing a required main image URL with optional background settings.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class OneClickMattingTaskRequestDto(
    private val mainImageUrl: String,
    private val backgroundType: String? = null,
    private val color1: String? = null,
    private val color2: String? = null,
    private val gradientDirection: String? = null,
)

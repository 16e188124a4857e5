/*
 * Serializable request body pairing an edit prompt with the main image URL.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class ImageEditRequestDto(
    private val prompt: String,
    private val mainImageUrl: String
)

/*
 * Serializable payload of a prompt and an aspect ratio, both required strings that are not
 * validated here.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class TextToImageRequestDto(
    val prompt: String,
    val aspectRatio: String,
)

/*
 * Serializable request body holding the main and reference image URLs for dual-image tasks.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class DualImageTaskRequestDto(
    val mainImageUrl: String,
    val referenceImageUrl: String,
)

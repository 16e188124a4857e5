package com.ixlatia.txgj.pc.core.network

/**
 * Request type for faceSwap, headSwap and outfitChange.
 */
data class DualImageTaskRequest(
    val mainImageUrl: String,
    val referenceImageUrl: String
)

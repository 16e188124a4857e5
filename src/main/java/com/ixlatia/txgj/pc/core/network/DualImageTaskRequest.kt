/*
 * Two image URLs for jobs such as faceSwap, headSwap and outfitChange.
 */
package com.ixlatia.txgj.pc.core.network

data class DualImageTaskRequest(
    val fileUrl: String,
    val referenceImageUrl: String
)

/*
 * Request body for text-to-image generation with a whitelisted aspect ratio.
 */
package com.ixlatia.txgj.pc.core.network

// 文生图
data class TextToImageRequest(
    val prompt: String,
    val aspectRatio: String,
) {
    companion object {
        val supportedAspectRatios = listOf(
            "1:1",
            "3:2",
            "4:3",
            "16:9",
            "21:9",
            "2:3",
            "3:4",
            "9:16",
        )

        fun normalizeAspectRatio(value: String?): String {
            // Matching is exact after trimming, so "16:10" or null becomes "1:1".
            return value?.trim()?.takeIf { it in supportedAspectRatios } ?: "1:1"
        }
    }
}

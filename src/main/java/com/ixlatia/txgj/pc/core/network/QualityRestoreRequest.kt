/*
 * Request body for image quality restoration with an upscale factor.
 */
package com.ixlatia.txgj.pc.core.network

// 画质恢复
data class QualityRestoreRequest(
    val fileUrl: String,
    val scale: String,
) {
    companion object {
        fun normalizeScale(value: String?): String {
            // Matching is case-sensitive, so "4X" or null falls back to "2x".
            return value?.trim()?.takeIf { it == "2x" || it == "4x" } ?: "2x"
        }
    }
}

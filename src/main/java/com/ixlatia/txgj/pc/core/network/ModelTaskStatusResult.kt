/*
 * Reads a model task status response, normalizing the status text, queue position and result URL
 * so callers can check isFailed or look for a non-null URL.
 */
package com.ixlatia.txgj.pc.core.network

data class ModelTaskStatusResult(
    val taskId: String? = null,
    private val status: String? = null,
    private val queue: Int? = null,
    private val queueName: String? = null,
    private val result: Map<String, String>? = null,
    val error: String? = null,
    private val imageUrl: String? = null,
    private val afterImgUrl: String? = null
) {
    /**
     * Lowercasing lets isFailed match "failed" whatever case the status arrives in.
     */
    val normalizedStatus: String?
        get() = status.normalizedOrNull()?.lowercase()

    // Prefers the top-level URLs, then falls back to keys inside the result map
    val normalizedResultUrl: String?
        get() = afterImgUrl.normalizedOrNull()
            ?: imageUrl.normalizedOrNull()
            ?: result?.stringValue("afterImgUrl")
            ?: result?.stringValue("imageUrl")
            ?: result?.stringValue("image_url")

    /**
     * Zero or negative queue values become null, so queue 0 yields null.
     */
    val normalizedQueue: Int?
        get() = queue?.takeIf { it > 0 }

    val isFailed: Boolean
        get() = normalizedStatus == "failed"
}

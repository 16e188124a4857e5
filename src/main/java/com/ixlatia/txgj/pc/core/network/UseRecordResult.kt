/*
 * Wraps a usage-record result, deriving a result URL, status text, queue position and failure
 * state from optional server fields. The result URL prefers afterImgUrl over afterImg, and a
 * relative value is made absolute by joining it onto domain.
 */
package com.ixlatia.txgj.pc.core.network

data class UseRecordResult(
    val id: Long = 0,
    val status: Int = 0,
    private val statusMsg: String? = null,
    private val img: String? = null,
    private val imgUrl: String? = null,
    private val mainImageUrl: String? = null,
    private val afterImg: String? = null,
    private val afterImgUrl: String? = null,
    private val domain: String? = null,
    private val failReason: String? = null,
    private val queue: Int = 0,
    val prompt: String? = null,
) {
    val normalizedResultUrl: String?
        get() = firstResolvedUrl(afterImgUrl, afterImg)

    val normalizedStatusMessage: String?
        get() = statusMsg.normalizedOrNull()

    /**
     * A queue value of zero or less becomes null.
     */
    val normalizedQueue: Int?
        get() = queue.takeIf { it > 0 }

    val isFailed: Boolean
        get() = status == 3 || status == 4 || status == 5

    val failReasonText: String?
        get() = failReason.normalizedOrNull()

    private fun firstResolvedUrl(vararg candidates: String?): String? {
        val normalizedDomain = domain.normalizedOrNull()
        // Candidates that normalizedOrNull maps to null are skipped, so the first remaining one is
        // chosen.
        return candidates
            .mapNotNull { it.normalizedOrNull() }
            .firstOrNull()
            ?.let { value ->
                if (value.startsWith("http://", ignoreCase = true) ||
                    value.startsWith("https://", ignoreCase = true)
                ) {
                    value
                } else {
                    // With domain "base/" and value "/a.png" this gives "base/a.png"; with no
                    // usable domain the relative value is returned unchanged.
                    normalizedDomain?.trimEnd('/')?.plus("/")?.let { base ->
                        // Relative paths are joined onto the domain.
                        base + value.trimStart('/')
                    } ?: value
                }
            }
    }
}

/*
 * Wraps a task submission response, choosing a positive record id and a result URL from
 * overlapping fields.
 */
package com.ixlatia.txgj.pc.core.network

data class ModelTaskSubmitResult(
    private val recordId: Long? = null,
    private val useRecordId: Long? = null,
    val taskId: String? = null,
    private val status: String? = null,
    private val queue: Int? = null,
    private val imageUrl: String? = null,
    private val afterImgUrl: String? = null
) {
    /**
     * useRecordId wins when positive, so useRecordId 0 and recordId 42 gives 42, and two
     * non-positive values give null.
     */
    val resolvedRecordId: Long?
        get() = useRecordId?.takeIf { it > 0L }
            ?: recordId?.takeIf { it > 0L }

    val normalizedResultUrl: String?
        get() = afterImgUrl.normalizedOrNull()
            ?: imageUrl.normalizedOrNull()

    val normalizedStatus: String?
        get() = status.normalizedOrNull()?.lowercase()

    val normalizedQueue: Int?
        get() = queue?.takeIf { it > 0 }
}

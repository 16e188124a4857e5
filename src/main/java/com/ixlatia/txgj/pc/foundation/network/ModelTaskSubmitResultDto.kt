/*
 * Holds optional record and task identifiers, a status, a queue value and two image URLs.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode input that omits any key.
 */
@Serializable
data class ModelTaskSubmitResultDto(
    val recordId: Long? = null,
    val useRecordId: Long? = null,
    val taskId: String? = null,
    val status: String? = null,
    val queue: Int? = null,
    val imageUrl: String? = null,
    val afterImgUrl: String? = null,
)

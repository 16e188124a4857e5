/*
 * Holds a model task's status reply for kotlinx.serialization; every field defaults to null, so
 * missing JSON keys decode as null.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * The result field stays a raw JsonObject, leaving its structure for callers to read.
 */
@Serializable
data class ModelTaskStatusResultDto(
    val taskId: String? = null,
    val status: String? = null,
    val queue: Int? = null,
    val queueName: String? = null,
    val result: JsonObject? = null,
    val error: String? = null,
    val imageUrl: String? = null,
    val afterImgUrl: String? = null
)

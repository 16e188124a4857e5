/*
 * Describes one use-record result decoded with kotlinx.serialization; every property has a
 * default, so keys absent from the JSON decode as 0 or null.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * failReason stays a raw JsonElement, so any JSON shape there decodes without a fixed type.
 */
@Serializable
data class UseRecordResultDto(
    val id: Long = 0,
    @Serializable(with = com.ixlatia.txgj.pc.foundation.network.FlexibleIntSerializer::class)
    val status: Int = 0,
    val statusMsg: String? = null,
    val img: String? = null,
    val imgUrl: String? = null,
    val mainImageUrl: String? = null,
    val afterImg: String? = null,
    val afterImgUrl: String? = null,
    val domain: String? = null,
    val failReason: JsonElement? = null,
    @Serializable(with = com.ixlatia.txgj.pc.foundation.network.FlexibleIntSerializer::class)
    val queue: Int = 0,
    val prompt: String? = null,
)

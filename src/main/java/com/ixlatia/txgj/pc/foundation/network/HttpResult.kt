/*
 * Generic serializable response envelope; code is decoded through FlexibleIntSerializer and
 * defaults to -1 when absent.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class HttpResult<T>(
    val result: T? = null,
    @Serializable(with = FlexibleIntSerializer::class) val code: Int = -1,
    val message: String? = null
)

/*
 * Generic serializable result page; every field has a default, so absent JSON keys decode to those
 * values, though an explicit null list stays null.
 */
package com.ixlatia.txgj.pc.foundation.network

import kotlinx.serialization.Serializable

@Serializable
data class PageResultDto<T>(
    val list: List<T>? = emptyList(),
    val pageNumber: Int = 1,
    val pageSize: Int = 0,
    val totalPage: Int = 0,
    val totalRow: Int = 0,
)

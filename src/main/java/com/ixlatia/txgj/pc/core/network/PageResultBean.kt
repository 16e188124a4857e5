/*
 * Holds one page of results, and safeList replaces a null list with an empty one.
 */
package com.ixlatia.txgj.pc.core.network

data class PageResultBean<T>(
    private val list: List<T>? = emptyList(),
    val pageNumber: Int = 1,
    private val pageSize: Int = 0,
    val totalPage: Int = 0,
    private val totalRow: Int = 0
) {
    val safeList: List<T>
        get() = list ?: emptyList()
}

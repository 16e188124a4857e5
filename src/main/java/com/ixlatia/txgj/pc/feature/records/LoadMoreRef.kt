/*
 * Exposes state.loadMore as a no-argument function value, forwarding once per call.
 */
package com.ixlatia.txgj.pc.feature.records

private class LoadMoreRef(private val state: RecordsScreenState) : () -> Unit {
    override fun invoke() = state.loadMore()
}

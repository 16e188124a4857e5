/*
 * Turns state.retryBatchItems into a no-argument function value that forwards once per call.
 */
package com.ixlatia.txgj.pc.feature.records

private class RetryBatchItemsRef10(private val state: RecordsScreenState) : () -> Unit {
    override fun invoke() = state.retryBatchItems()
}

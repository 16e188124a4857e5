/*
 * Forwards each given collection of ids, unfiltered and unchanged, to state.retryCloudResults.
 */
package com.ixlatia.txgj.pc.feature.records

private class RetryCloudResultsRef2(private val state: RecordsScreenState) : (Collection<Long>) -> Unit {
    override fun invoke(ids: Collection<Long>) = state.retryCloudResults(ids)
}

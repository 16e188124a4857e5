/*
 * Models the account cancellation flow as a sealed set of states, so a when expression over them
 * must cover every case.
 */
package com.ixlatia.txgj.pc.core.session

sealed interface AccountCancellationState {
    data object Idle : AccountCancellationState
    data object Requesting : AccountCancellationState
    data object Cleaning : AccountCancellationState
    /**
     * The two retry states carry data: a message, or the names of the cleanup items that failed.
     */
    data class RetryingRequest(val message: String) : AccountCancellationState
    data class RetryingCleanup(val failedItems: List<String>) : AccountCancellationState
    data object Completed : AccountCancellationState
    data class Failed(val message: String) : AccountCancellationState
}

/*
 * Sorts cancellation states into in progress or not.
 */
@file:JvmName("AccountCancellationServiceKt")

package com.ixlatia.txgj.pc.core.session

/**
 * Returns true for Requesting, Cleaning and both Retrying states, and false for Idle, Completed
 * and Failed.
 */
fun AccountCancellationState.isInProgress(): Boolean =
    this is AccountCancellationState.Requesting ||
        this is AccountCancellationState.Cleaning ||
        this is AccountCancellationState.RetryingRequest ||
        this is AccountCancellationState.RetryingCleanup

package com.ixlatia.txgj.pc.foundation.coroutines

import java.util.concurrent.CancellationException

/**
 * Keeps coroutine cancellation cooperative by rethrowing cancellation from catch blocks.
 */
fun Throwable.rethrowIfCancellation() {
    // Kotlin coroutine cancellation uses this same JVM class, so its subclasses match here too.
    if (this is CancellationException) {
        throw this
    }
}

// Plain form for callers that pass the error; the JVM name keeps it apart from the receiver form.
@JvmName("rethrowIfCancellationOf")
fun rethrowIfCancellation(error: Throwable) = error.rethrowIfCancellation()

/**
 * runCatching that lets cancellation through instead of returning it as a failure.
 */
inline fun <T> runCatchingPreservingCancellation(block: () -> T): Result<T> =
    runCatching(block).onFailure { it.rethrowIfCancellation() }

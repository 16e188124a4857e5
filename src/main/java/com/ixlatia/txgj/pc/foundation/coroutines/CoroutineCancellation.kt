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

/*
 * Rethrows the throwable only when it is a java.util.concurrent CancellationException.
 */
package com.ixlatia.txgj.image

import java.util.concurrent.CancellationException

fun Throwable.rethrowIfCancellation() {
    if (this is CancellationException) throw this
}

/*
 * Checks that runCatchingPreservingCancellation turns ordinary exceptions into a failed Result and
 * rethrows CancellationException. It also checks that rethrowIfCancellation throws only for
 * cancellation, so coroutine cancellation is not swallowed.
 */
package com.ixlatia.txgj.pc.foundation.coroutines

import kotlinx.coroutines.CancellationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CoroutineCancellationTest {
    @Test
    fun `cancellation passes through while other failures are caught`() {
        val failure = runCatchingPreservingCancellation { error("磁盘已满") }

        assertEquals("磁盘已满", failure.exceptionOrNull()?.message)
        assertEquals(Result.success(2), runCatchingPreservingCancellation { 1 + 1 })
        assertFailsWith<CancellationException> { runCatchingPreservingCancellation { throw CancellationException("stop") } }
        assertFailsWith<CancellationException> { rethrowIfCancellation(CancellationException("stop")) }
        // A non-cancellation exception makes it return normally; the test passes as long as
        // nothing is thrown.
        rethrowIfCancellation(IllegalStateException("kept"))
    }
}

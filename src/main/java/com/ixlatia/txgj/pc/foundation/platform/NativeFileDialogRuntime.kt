/*
 * Warms up JNA on macOS before a native file dialog needs it. Reading Native.POINTER_SIZE forces
 * the Native class to initialize, and the time this takes is logged. That work sits in a lazy
 * value, so only the first successful prepare pays for it.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.sun.jna.Native
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import java.util.concurrent.CancellationException

internal object NativeFileDialogRuntime {
    private val logger = LoggerFactory.getLogger(NativeFileDialogRuntime::class.java)

    private val preparation: Unit by lazy {
        val startedAt = System.nanoTime()
        try {
            check(Native.POINTER_SIZE > 0)
            val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
            logger.info("Native file dialog bridge prepared in {} ms", elapsedMs)
        } catch (cause: Throwable) {
            // Rethrowing these skips caching the lazy value, so a later prepare tries again; any
            // other failure is cached as done.
            if (cause is CancellationException || cause is VirtualMachineError || cause is ThreadDeath) {
                throw cause
            }
            logger.warn("Native file dialog bridge warm-up failed; the picker will handle initialization", cause)
        }
        Unit
    }

    /**
     * On macOS, loads JNA's native bridge on the IO dispatcher once. Failures
     * other than cancellation and VM errors are only logged.
     */
    suspend fun prepare() {
        // On other platforms JNA is never touched here.
        if (DesktopPlatform.current != DesktopPlatform.MacOs) return
        withContext(Dispatchers.IO) {
            preparation
        }
    }
}

package com.ixlatia.txgj.image

import java.nio.file.Files
import java.nio.file.Path

/**
 * Runs the write in block; if it fails, the partial output is deleted and the original error is
 * rethrown, with a failed delete attached as suppressed.
 */
internal inline fun <T> withOutputRollback(output: Path, block: () -> T): T =
    try {
        block()
    } catch (error: Throwable) {
        runCatching { Files.deleteIfExists(output) }.onFailure { error.addSuppressed(it) }
        throw error
    }

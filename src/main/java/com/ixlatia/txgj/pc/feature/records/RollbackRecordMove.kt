/*
 * Moves a record file from target back to source, reporting failure as a value instead of
 * throwing.
 */
package com.ixlatia.txgj.pc.feature.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path

suspend fun rollbackRecordMove(
    target: Path,
    source: Path,
): Throwable? = withContext(Dispatchers.IO) {
    // Null means the move back succeeded.
    runCatching { Files.move(target, source) }.exceptionOrNull()
}

/*
 * Runs requireSavedRecordFile on the IO dispatcher, so any exception it throws reaches the caller.
 */
package com.ixlatia.txgj.pc.feature.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

suspend fun checkSavedRecordFile(
    source: Path,
    originals: List<Path>,
) = withContext(Dispatchers.IO) {
    requireSavedRecordFile(source, originals)
}

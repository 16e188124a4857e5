/*
 * Reveals a record file in the system file manager, from a list or a single path on IO, rethrowing
 * failures.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal fun revealRecordFile(available: List<File>) {
    // An empty list throws NoSuchElementException.
    DesktopFileManager.reveal(available.first()).getOrThrow()
}

suspend fun revealRecordFile(source: Path) = withContext(Dispatchers.IO) {
    DesktopFileManager.reveal(source.toFile()).getOrThrow()
}

package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

/**
 * Runs on the IO dispatcher; a failed reveal is rethrown from the Result.
 */
suspend fun revealRecordFile(source: Path) = withContext(Dispatchers.IO) {
    DesktopFileManager.reveal(source.toFile()).getOrThrow()
}

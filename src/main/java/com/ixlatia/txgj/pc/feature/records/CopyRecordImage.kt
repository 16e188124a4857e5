/*
 * Puts the image file at the given path on the system clipboard, working on the IO dispatcher.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.platform.copyImageToSystemClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

suspend fun copyRecordImage(source: Path) = withContext(Dispatchers.IO) {
    // getOrThrow rethrows a failed Result's exception to the caller.
    copyImageToSystemClipboard(source.toFile()).getOrThrow()
}

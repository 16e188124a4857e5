/*
 * Copies the path's text form to the system clipboard on the IO dispatcher.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.ui.components.copyTextToSystemClipboard
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Path

suspend fun copyRecordPath(source: Path) = withContext(Dispatchers.IO) {
    // getOrThrow rethrows a failed Result's exception to the caller.
    copyTextToSystemClipboard(source.toString()).getOrThrow()
}

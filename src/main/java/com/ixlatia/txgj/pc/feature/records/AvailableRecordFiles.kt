/*
 * Narrows a file list to the entries that are regular files now, checking the disk on the IO
 * dispatcher.
 */
package com.ixlatia.txgj.pc.feature.records

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

suspend fun availableRecordFiles(
    originalFiles: List<File>,
): List<File> = withContext(Dispatchers.IO) {
    // Directories and missing paths drop out, and the remaining files keep their order.
    originalFiles.filter { it.isFile }
}

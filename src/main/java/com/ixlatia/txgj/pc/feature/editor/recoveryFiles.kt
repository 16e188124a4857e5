/*
 * Lists recovery files on the IO dispatcher: regular files with the psb extension in one
 * directory.
 */
package com.ixlatia.txgj.pc.feature.editor

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun recoveryFiles(recoveryDirectory: File): List<File> = withContext(Dispatchers.IO) {
    // A null listing, such as for a missing directory, becomes an empty list.
    recoveryDirectory.listFiles()
        ?.filter { it.isFile && it.extension == "psb" }
        .orEmpty()
}

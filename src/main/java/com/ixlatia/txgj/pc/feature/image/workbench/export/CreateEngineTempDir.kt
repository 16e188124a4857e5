/*
 * Creates a uniquely named temporary directory under the given parent with the given name prefix,
 * moving the blocking file-system call onto the IO dispatcher.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createEngineDirectory(parent: Path, prefix: String): Path = withContext(Dispatchers.IO) {
    Files.createTempDirectory(parent, prefix)
}

/*
 * Resolves a save directory to an absolute, normalized path on the IO dispatcher, optionally
 * creates it, and throws IllegalStateException unless the path is an existing writable folder.
 */
package com.ixlatia.txgj.pc.foundation.platform

import java.io.File
import java.nio.file.Files

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun requireWritableSaveDirectory(
    directory: File,
    createIfMissing: Boolean = false,
): File = withContext(Dispatchers.IO) {
    val savePath = directory.toPath().toAbsolutePath().normalize()
    if (createIfMissing) {
        Files.createDirectories(savePath)
    }
    check(Files.isDirectory(savePath)) { "保存位置不存在或不是文件夹，请重新选择" }
    check(Files.isWritable(savePath)) { "保存位置不可写，请重新选择" }
    savePath.toFile()
}

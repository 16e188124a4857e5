/*
 * Makes an empty, uniquely named temp file in the result directory and creates any missing
 * directories first.
 */
package com.ixlatia.txgj.pc.feature.support

import java.nio.file.Files
import java.nio.file.Path

/**
 * 临时文件和最终结果同处一个目录，原子移动只发生在同一文件系统内。
 * 新建的临时文件会先交给 [onCreated]，便于之后清理。
 */
internal suspend fun createPendingFile(
    resultDirectory: Path,
    onCreated: (Path) -> Unit,
): Path {
    Files.createDirectories(resultDirectory)
    // onCreated runs before the path is returned.
    return Files.createTempFile(resultDirectory, ".result-", ".download").also { onCreated(it) }
}

package com.ixlatia.txgj.pc.feature.support

import java.nio.file.Files
import java.nio.file.Path

/**
 * 删除下载用的临时文件；删除失败包装在 Result 中而不抛出，没有临时文件时返回 null。
 */
internal suspend fun discardTemporaryFile(temporaryFile: Path?): Result<Boolean>? =
    temporaryFile?.let { file -> runCatching { Files.deleteIfExists(file) } }

/*
 * Logs an exception from local image output as a warning, then turns it into a message for the
 * user.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.nio.file.AccessDeniedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.InvalidPathException
import java.nio.file.NoSuchFileException
import org.slf4j.LoggerFactory

private val ImageExportLogger = LoggerFactory.getLogger("com.ixlatia.txgj.pc.workbench.output")

fun Exception.imageExportFailureMessage(fallback: String = "图片处理失败"): String {
    ImageExportLogger.warn("Local image output failed", this)
    // The specific exceptions are tested before FileSystemException because
    // FileAlreadyExistsException, NoSuchFileException and AccessDeniedException are its subclasses
    // and would otherwise get the generic write message. A null reason becomes empty and also gets
    // that generic message.
    return when {
        this is FileAlreadyExistsException -> "文件名冲突，请重试"
        this is NoSuchFileException -> "文件不存在或已被移动"
        this is AccessDeniedException || this is SecurityException -> "没有文件访问权限，请检查保存位置"
        this is InvalidPathException -> "文件名或保存位置无效"
        this is FileSystemException -> {
            val reducedReason = reason.orEmpty()
            when {
                reducedReason.contains("space", ignoreCase = true) -> "保存位置空间不足"
                else -> "文件写入失败，请检查保存位置"
            }
        }
        else -> {
            // Messages that reveal local paths are replaced by the fallback
            localizedMessage?.takeIf {
                // The drive-letter regex rejects messages containing text such as C:\ or D:/, and
                // a blank message also falls back.
                it.isNotBlank() &&
                    !it.contains("/Users/") &&
                    !it.contains("/workbench-results/") &&
                    !it.contains("\\workbench-results\\") &&
                    !it.startsWith("/") &&
                    !Regex("[A-Za-z]:[\\\\/]").containsMatchIn(it)
            } ?: fallback
        }
    }
}

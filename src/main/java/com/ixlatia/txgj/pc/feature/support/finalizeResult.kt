/*
 * Turns a pending file into the record's final cached result, or throws IllegalStateException if
 * the file is empty or is not a readable image.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

/**
 * 校验待定文件是非空且可读取尺寸的图片，再原子替换为最终结果文件。
 */
internal suspend fun finalizeResult(
    pending: Path,
    resultDirectory: Path,
    record: ProcessingRecord,
    resultUrl: String,
): File {
    // This cheap check fails before any attempt to decode the image.
    check(Files.isRegularFile(pending) && Files.size(pending) > 0L) { "结果图片为空" }
    val (width, height) = readImagePixelSize(pending.toFile())
    // A zero width or height from the size reader counts as an unreadable image.
    check(width > 0 && height > 0) { "结果图片无法读取" }
    // The final file name depends on both the record and the download URL.
    val target = resultDirectory.resolve(
        CloudResultCache.resultFileName(record = record, downloadUrl = resultUrl),
    )
    DesktopFileManager.replaceFileAtomically(source = pending, target = target)
    return target.toFile()
}

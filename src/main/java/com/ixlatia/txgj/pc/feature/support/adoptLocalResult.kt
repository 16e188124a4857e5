/*
 * Reuses a result already processed on this machine by copying it into the pending file, which
 * leaves the record's own file in place.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.record.ProcessingRecord

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * 本地处理结果可读时复制到待定文件并返回 true，否则返回 false。
 */
internal suspend fun adoptLocalResult(
    record: ProcessingRecord,
    pending: Path,
): Boolean {
    // A null path and a file that fails the readable-image check both return false without
    // copying.
    val local = record.processedFilePath
        ?.takeIf(CloudResultCache::isReadableImage)
        ?: return false
    // REPLACE_EXISTING lets the copy overwrite a pending file that already exists.
    Files.copy(local, pending, StandardCopyOption.REPLACE_EXISTING)
    return true
}

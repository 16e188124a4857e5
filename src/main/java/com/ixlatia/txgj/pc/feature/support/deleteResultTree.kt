/*
 * Deletes a record's whole cache directory, including every file beneath it, at the path that
 * CloudResultCache gives for that record.
 */
package com.ixlatia.txgj.pc.feature.support

import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager

/**
 * 删除记录对应的缓存目录（目录不存在时不做任何事）。
 */
internal suspend fun deleteResultTree(record: ProcessingRecord) {
    DesktopFileManager.deleteTreeIfExists(CloudResultCache.directory(record))
}

/*
 * Moves a saved record file to the system trash on the IO dispatcher, then drops it through
 * removeFile. Any earlier check failure throws instead of returning feedback.
 */
package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.awt.Desktop
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun moveRecordFileToTrash(
    removeFile: (Path) -> Unit,
    source: Path,
    originals: List<Path>
): RecordFileFeedback {
    withContext(Dispatchers.IO) {
        requireSavedRecordFile(source, originals)
        check(Desktop.isDesktopSupported()) { "当前系统不支持移到回收站" }
        val desktop = Desktop.getDesktop()
        check(desktop.isSupported(Desktop.Action.MOVE_TO_TRASH)) { "当前系统不支持移到回收站" }
        // A false result fails here, so removeFile never runs and the entry stays listed.
        check(desktop.moveToTrash(source.toFile())) { "移到回收站失败，文件未被永久删除" }
    }
    return try {
        removeFile(source)
        RecordFileFeedback("已移到回收站", AppMessageType.Success)
    } catch (error: Exception) {
        RecordFileFeedback("文件已移到回收站，但列表更新失败：${error.localizedMessage ?: "请刷新记录"}", AppMessageType.Warning)
    }
}

package com.ixlatia.txgj.pc.feature.records

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.nio.file.Path

internal suspend fun openPathOrReportError(
    path: Path,
    messageHostState: AppMessageHostState,
) {
    try {
        openDesktopPath(path)
    } catch (error: Exception) {
        // Catching Exception also catches coroutine cancellation, which must propagate rather than
        // appear as an open failure.
        error.rethrowIfCancellation()
        messageHostState.showMessage("打开失败：${error.localizedMessage ?: "未知错误"}", AppMessageType.Error)
    }
}

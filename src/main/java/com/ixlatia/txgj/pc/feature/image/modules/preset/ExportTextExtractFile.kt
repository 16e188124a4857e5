/*
 * Prepares a text-extract share file from the output text and reports success, or the failure's
 * localized message, through the message host.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType

internal suspend fun exportTextExtractFile(
    outputText: String,
    messageHost: AppMessageHostState,
) {
    runCatching { outputText.prepareTextExtractShareFile() }
        .onSuccess {
            messageHost.showMessage(
                message = "已生成文本文件",
                type = AppMessageType.Success,
            )
        }
        .onFailure { error ->
            error.rethrowIfCancellation()
            // Cancellation caught by runCatching is rethrown above first; a failure with no
            // localized message falls back to the no-text notice.
            messageHost.showMessage(
                message = error.localizedMessage ?: "暂无可保存文字",
                type = AppMessageType.Error,
            )
        }
}

/*
 * Turns a copy result into one user message, a success notice when it succeeded and otherwise an
 * error asking to retry.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType

internal suspend fun showTextCopyResultMessage(
    messageHost: AppMessageHostState,
    copyResult: Result<Unit>,
) {
    messageHost.showMessage(
        message = if (copyResult.isSuccess) "已复制" else "复制失败，请重试",
        type = if (copyResult.isSuccess) AppMessageType.Success else AppMessageType.Error,
    )
}

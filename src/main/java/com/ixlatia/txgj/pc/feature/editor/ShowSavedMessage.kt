/*
 * Shows a success message containing the saved file's absolute path, and returns once the host's
 * suspending showMessage call returns.
 */
package com.ixlatia.txgj.pc.feature.editor

import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.io.File

suspend fun showSavedMessage(
    messages: AppMessageHostState,
    output: File,
) {
    messages.showMessage("已保存：${output.absolutePath}", AppMessageType.Success)
}

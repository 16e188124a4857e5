/*
 * Waits one frame and then prepares the native file dialog runtime; with null dependencies nothing
 * is prepared.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.withFrameNanos
import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.foundation.platform.NativeFileDialogRuntime

suspend fun prepareNativeFileDialog(dependencies: AppDependencies?) {
    if (dependencies == null) return
    // 等待一帧后再准备原生文件对话框
    withFrameNanos {}
    NativeFileDialogRuntime.prepare()
}

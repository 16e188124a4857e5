/*
 * Runs app updates on macOS through a native bridge library that JNA loads from inside the running
 * app bundle. The bridge is loaded at most once, and the outcome is cached as a Result. A wrong
 * platform, a UI preview, a process not launched from a .app bundle, or a missing dylib all become
 * that cached failure: startCheck and installNow return it, snapshot throws it, and cancel ignores
 * it. Callers start a check, poll snapshot for status and byte progress, then install or cancel. A
 * bridge call returning 1 means success; otherwise the text comes from the bridge's error buffer.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.sun.jna.Library
import com.sun.jna.Native
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import java.io.File

internal object MacSparkleUpdater {
    private interface Bridge : Library {
        fun txgj_sparkle_start(): Int
        fun txgj_sparkle_check(): Int
        fun txgj_sparkle_cancel(): Int
        fun txgj_sparkle_install_now(): Int
        fun txgj_sparkle_status(): Int
        fun txgj_sparkle_downloaded(): Long
        fun txgj_sparkle_total(): Long
        fun txgj_sparkle_error(buffer: ByteArray, capacity: Long)
    }

    /**
     * Because runCatching sits inside lazy, a failed load is cached and never retried while the
     * process runs.
     */
    private val bridgeResult: Result<Bridge> by lazy {
        runCatching {
            check(
                DesktopPlatform.current == DesktopPlatform.MacOs &&
                    !DesktopLaunchMode.isUiPreview
            ) { "请在已安装的 macOS 应用中更新" }
            val commandPath = ProcessHandle.current()
                .info()
                .command()
                .orElse("")
            // For "/Applications/T.app/Contents/MacOS/T" this gives 14, so the bundle is
            // "/Applications/T.app"; an empty command gives -1 and fails the next check.
            val appPathEnd = commandPath.lastIndexOf(".app/Contents/MacOS/")
            check(appPathEnd >= 0) { "请先将图像工具安装到应用程序文件夹" }
            // Keep the path up to and including the ".app" bundle directory.
            val bundle = File(commandPath.substring(0, appPathEnd + 4))
            val library = bundle.resolve("Contents/Frameworks/libtxgj-sparkle-bridge.dylib")
            check(library.isFile) { "应用缺少更新组件，请重新安装正式版本" }
            Native.load(library.absolutePath, Bridge::class.java)
        }
    }

    fun startCheck(): Result<Unit> = runCatching {
        val bridge = bridgeResult.getOrThrow()
        // The start call must succeed before the check call runs, and the error text is only read
        // when a check fails.
        check(bridge.txgj_sparkle_start() == 1) { errorMessage(bridge) }
        check(bridge.txgj_sparkle_check() == 1) { errorMessage(bridge) }
    }

    fun snapshot(): MacSparkleSnapshot {
        val bridge = bridgeResult.getOrThrow()
        val status = MacSparkleStatus.fromNative(bridge.txgj_sparkle_status())
        // A total of zero or less becomes null, meaning the size is unknown.
        val totalBytes = bridge.txgj_sparkle_total().takeIf { it > 0L }
        return MacSparkleSnapshot(
            status = status,
            downloadedBytes = bridge.txgj_sparkle_downloaded(),
            totalBytes = totalBytes,
            errorMessage = if (status == MacSparkleStatus.Failed) errorMessage(bridge) else null,
        )
    }

    fun cancel() {
        // The call does nothing if the bridge never loaded, and its return code is ignored.
        bridgeResult.getOrNull()?.txgj_sparkle_cancel()
    }

    fun installNow(): Result<Unit> = runCatching {
        val bridge = bridgeResult.getOrThrow()
        check(bridge.txgj_sparkle_install_now() == 1) { "更新尚未准备好，请重新检查" }
    }

    private fun errorMessage(bridge: Bridge): String {
        val buffer = ByteArray(1024)
        bridge.txgj_sparkle_error(buffer, buffer.size.toLong())
        // The bridge writes NUL-terminated text; if no zero byte is found, all 1024 bytes are
        // decoded, and blank text falls back to a default message.
        val end = buffer.indexOf(0).takeIf { it >= 0 } ?: buffer.size
        return String(buffer.copyOf(end), Charsets.UTF_8).ifBlank { "无法启动应用更新，请重试" }
    }
}

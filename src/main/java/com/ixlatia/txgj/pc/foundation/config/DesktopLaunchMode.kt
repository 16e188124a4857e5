/*
 * Decides from a system property or environment variable whether the app runs as a UI preview. The
 * preview window size and the isolated data directory are derived only in that mode. Each value is
 * lazy, so the checks run on first access.
 */
package com.ixlatia.txgj.pc.foundation.config

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption

object DesktopLaunchMode {
    val isUiPreview: Boolean = System.getProperty("txgj.ui.preview") == "true" ||
        System.getenv("TXGJ_UI_PREVIEW") == "1"

    val previewWindowWidth: Int? by lazy { previewWindowDimension("width", "TXGJ_UI_PREVIEW_WIDTH", 620, 1360) }

    val previewWindowHeight: Int? by lazy { previewWindowDimension("height", "TXGJ_UI_PREVIEW_HEIGHT", 560, 820) }

    /**
     * Throws when read outside preview mode.
     */
    val previewDataDirectory: Path by lazy {
        check(isUiPreview) { "本地 UI 预览尚未启用" }
        val requested = System.getProperty("txgj.ui.preview.dataDir")?.trim()?.takeIf(String::isNotEmpty)
        if (requested == null) {
            // Without a requested directory, every launch gets a new temporary directory.
            Files.createTempDirectory("txgj-ui-preview-").toAbsolutePath().normalize()
        } else {
            val directory = Path.of(requested).toAbsolutePath().normalize()
            Files.createDirectories(directory)
            // A requested directory is only used if it is empty or already carries the preview marker.
            val marker = directory.resolve(".txgj-ui-preview")
            if (Files.exists(marker)) {
                check(Files.isRegularFile(marker) && Files.readString(marker) == "txgj-ui-preview-v1") {
                    "指定目录不是图像工具的隔离预览目录"
                }
            } else {
                // A non-empty, unmarked directory is refused so preview never writes into existing
                // data. CREATE_NEW fails if the marker appears meanwhile.
                check(Files.list(directory).use { !it.findAny().isPresent }) {
                    "预览目录必须为空或带有隔离预览标记"
                }
                Files.writeString(marker, "txgj-ui-preview-v1", StandardOpenOption.CREATE_NEW)
            }
            directory
        }
    }

    private fun previewWindowDimension(propertySuffix: String, environmentName: String, minimum: Int, fallback: Int): Int? {
        if (!isUiPreview) return null
        // The system property takes priority over the environment variable. A width of "500" is
        // below 620, so it yields 1360, as do missing or non-numeric values.
        val source = System.getProperty("txgj.ui.preview.$propertySuffix") ?: System.getenv(environmentName)
        return source?.trim()?.toIntOrNull()?.takeIf { it >= minimum } ?: fallback
    }
}

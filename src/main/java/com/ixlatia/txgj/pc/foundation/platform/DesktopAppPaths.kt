/*
 * Resolves the application's directories once, on first access, from system properties, the
 * APPDATA variable and the launch mode. Workbench result folders sit under the data directory and
 * are nested per positive user id.
 */
package com.ixlatia.txgj.pc.foundation.platform

import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import java.nio.file.Files
import java.nio.file.Path

object DesktopAppPaths {
    val userHomeDirectory: Path by lazy {
        normalizedSystemPropertyPath("user.home", "无法确定用户目录")
    }
    /**
     * Chosen in priority order: the preview directory, then the store location under home, then
     * APPDATA/txgj-pc, then .txgj-pc in home.
     */
    val dataDirectory: Path by lazy {
        if (DesktopLaunchMode.isUiPreview) {
            DesktopLaunchMode.previewDataDirectory
        } else if (DesktopDistribution.isMacAppStore) {
            userHomeDirectory.resolve("Library/Application Support/图像工具")
        } else {
            // A blank APPDATA counts as unset, so an empty variable falls back to the home
            // directory.
            val appData = System.getenv("APPDATA")?.takeIf { it.isNotBlank() }
            if (appData != null) Path.of(appData, "txgj-pc").toAbsolutePath().normalize()
            else userHomeDirectory.resolve(".txgj-pc")
        }
    }
    val temporaryDirectory: Path by lazy {
        normalizedSystemPropertyPath("java.io.tmpdir", "无法确定临时目录")
    }

    /**
     * Returns the property as an absolute normalized path, or throws IllegalStateException with
     * the given message when it is missing or blank.
     */
    private fun normalizedSystemPropertyPath(
        propertyName: String,
        errorMessage: String,
    ) = System.getProperty(propertyName)
        ?.takeIf { it.isNotBlank() }
        ?.let { Path.of(it).toAbsolutePath().normalize() }
        ?: throw IllegalStateException(errorMessage)

    /** 为无法向操作系统解析用户目录的异常环境提供无副作用的稳定后备路径。 */
    fun userHomeDirectoryOrWorkingDirectory(): Path = runCatching {
        // A lazy initializer that threw is run again on the next access, and runCatching turns
        // that failure into null; a home that is not an existing directory also yields the working
        // directory.
        userHomeDirectory
    }.getOrNull()?.takeIf { Files.isDirectory(it) } ?: Path.of("").toAbsolutePath().normalize()

    /** 缺省或非正数账号时返回结果根目录。 */
    fun workbenchResultsDirectory(ownerUserId: Long? = null): Path =
        dataDirectory.resolve("workbench-results")
            .let { if (ownerUserId != null && ownerUserId > 0L) it.resolve("user-$ownerUserId") else it }
            .toAbsolutePath()
            .normalize()

    /** 非正数 userId 落入匿名桶。 */
    fun workbenchSessionDirectory(ownerUserId: Long): Path = workbenchResultsDirectory(ownerUserId.takeIf { it > 0L })
        .takeIf { ownerUserId > 0L }
        ?: workbenchResultsDirectory().resolve("anonymous")
}

/*
 * Decides how the desktop client should apply an announced update, then carries it out. prepare
 * turns VersionInfo into a PlatformUpdatePreparation. Store builds and unsupported methods or
 * platforms give Unavailable, and absent info or a blank URL gives MissingPackage. Otherwise the
 * URL is validated and paired with a route in Ready. execute accepts only Ready and dispatches by
 * route: browser and store routes open the URL once, while the Sparkle route starts a check and
 * polls its status every 250 ms, forwarding progress until a terminal status. The class holds no
 * fields; Sparkle session state lives in MacSparkleUpdater.
 */
package com.ixlatia.txgj.pc

import com.ixlatia.txgj.pc.core.network.AppUpdateMethod
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.settings.AppUpdatePhase
import com.ixlatia.txgj.pc.core.settings.AppUpdateProgress
import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.foundation.platform.DesktopUpdatePolicy
import com.ixlatia.txgj.pc.foundation.platform.MacSparkleStatus
import com.ixlatia.txgj.pc.foundation.platform.MacSparkleUpdater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

class PlatformUpdateCoordinator {
    fun prepare(versionInfo: VersionInfo?): PlatformUpdatePreparation {
        // Mac App Store builds are refused before versionInfo is inspected, so even a null
        // versionInfo gives Unavailable there rather than MissingPackage.
        if (DesktopDistribution.isMacAppStore) {
            return PlatformUpdatePreparation.Unavailable("请在 App Store 更新图像工具")
        }
        if (versionInfo == null) {
            return PlatformUpdatePreparation.MissingPackage
        }
        // The route is chosen before the URL is checked, so an unsupported method or platform is
        // reported even when the URL is also blank. AutoSelect and InApp resolve by the running
        // platform, and only macOS gets a route.
        val install = when (versionInfo.updateMethod) {
            AppUpdateMethod.Browser -> PlatformUpdateRoute.Browser
            AppUpdateMethod.AppStore -> PlatformUpdateRoute.AppStore
            AppUpdateMethod.Unsupported -> return PlatformUpdatePreparation.Unavailable(
                "服务端指定了当前客户端不支持的更新方式",
            )
            AppUpdateMethod.AutoSelect, AppUpdateMethod.InApp -> when (DesktopPlatform.current) {
                DesktopPlatform.MacOs -> PlatformUpdateRoute.MacOsSparkle
                DesktopPlatform.Windows -> return PlatformUpdatePreparation.Unavailable(
                    "Windows 更新方式配置有误，请通过官网下载新版安装器",
                )
                DesktopPlatform.Unsupported -> return PlatformUpdatePreparation.Unavailable(
                    "当前系统暂不支持应用内更新",
                )
            }
        }
        // Trimming makes a whitespace-only URL count as missing: "  " becomes "" and gives
        // MissingPackage, not a validation error.
        val downloadUrl = versionInfo.downloadUrl.trim()
        if (downloadUrl.isEmpty()) {
            return PlatformUpdatePreparation.MissingPackage
        }
        // The request stores the URL returned by validateUpdateUrl, not the trimmed input; a
        // failure's message becomes the Unavailable text, with a fixed fallback when it has none.
        return DesktopUpdatePolicy.validateUpdateUrl(downloadUrl).fold(
            onSuccess = { safeUrl ->
                PlatformUpdatePreparation.Ready(
                    PlatformUpdateRequest(
                        versionInfo = versionInfo,
                        downloadUrl = safeUrl,
                        route = install,
                    )
                )
            },
            onFailure = { error ->
                PlatformUpdatePreparation.Unavailable(error.message ?: "更新地址格式无效")
            },
        )
    }

    /**
     * Taking Ready rather than the sealed type forces callers to run prepare and handle
     * Unavailable and MissingPackage first.
     */
    suspend fun execute(
        preparation: PlatformUpdatePreparation.Ready,
        onProgress: (AppUpdateProgress) -> Unit,
    ): PlatformUpdateResult = when (preparation.request.route) {
        PlatformUpdateRoute.MacOsSparkle -> startMacOsUpdate(onProgress)
        PlatformUpdateRoute.Browser,
        PlatformUpdateRoute.AppStore,
        -> {
            // Progress is reported once before launching; the result comes straight from the
            // launch, with no polling.
            onProgress(AppUpdateProgress(AppUpdatePhase.OpeningExternalPage))
            openExternalUpdatePage(
                preparation.request,
                isAppStore = preparation.request.route == PlatformUpdateRoute.AppStore,
            )
        }
    }

    /**
     * Store label: each supportedStores entry is trimmed and cut to 32 characters, blanks dropped,
     * at most three joined; e.g. [" A ", "", "B"] gives "A、B", and an empty list gives the generic
     * fallback. Only the AppStore message uses it.
     */
    private fun openExternalUpdatePage(
        request: PlatformUpdateRequest,
        isAppStore: Boolean,
    ): PlatformUpdateResult = DesktopBrowser.open(request.downloadUrl).fold(
        onSuccess = {
            val targetStore = request.versionInfo.supportedStores
                .asSequence()
                .map { it.trim().take(32) }
                .filter { it.isNotEmpty() }
                .take(3)
                .joinToString("、")
                .ifBlank { "应用商店" }
            PlatformUpdateResult.ExternalPageOpened(
                if (isAppStore) "已打开${targetStore}更新页面" else "已打开浏览器下载页面"
            )
        },
        onFailure = { failure ->
            PlatformUpdateResult.LaunchFailed(failure.message ?: "打开更新页面失败")
        },
    )

    private suspend fun startMacOsUpdate(
        onProgress: (AppUpdateProgress) -> Unit,
    ): PlatformUpdateResult {
        // Only a failure from startCheck matters; it returns DownloadFailed before the try, so the
        // finally block's cancel is never reached on that path.
        val startupFailure = withContext(Dispatchers.IO) {
            MacSparkleUpdater.startCheck()
        }.exceptionOrNull()
        if (startupFailure != null) {
            return PlatformUpdateResult.DownloadFailed(
                startupFailure.message ?: "无法启动更新，请重试",
            )
        }
        try {
            while (true) {
                // Each pass reads a fresh snapshot on IO; Idle and Checking are shown as Verifying
                // as well.
                val snapshot = withContext(Dispatchers.IO) { MacSparkleUpdater.snapshot() }
                when (snapshot.status) {
                    MacSparkleStatus.Idle,
                    MacSparkleStatus.Checking,
                    -> onProgress(AppUpdateProgress(AppUpdatePhase.Verifying))
                    MacSparkleStatus.Downloading -> onProgress(
                        AppUpdateProgress(
                            phase = AppUpdatePhase.Downloading,
                            downloadedBytes = snapshot.downloadedBytes,
                            totalBytes = snapshot.totalBytes,
                        )
                    )
                    MacSparkleStatus.Verifying -> onProgress(
                        AppUpdateProgress(AppUpdatePhase.Verifying)
                    )
                    // Both statuses end the loop as success, returning without cancelling the
                    // Sparkle session.
                    MacSparkleStatus.Ready,
                    MacSparkleStatus.Installing,
                    -> return PlatformUpdateResult.DownloadReady("更新已下载，重启后生效。")
                    // NoUpdate ends polling as a failure, not as an up-to-date result.
                    MacSparkleStatus.NoUpdate ->
                        return PlatformUpdateResult.DownloadFailed("更新清单尚未同步，请稍后重试")
                    MacSparkleStatus.Failed ->
                        return PlatformUpdateResult.DownloadFailed(
                            snapshot.errorMessage ?: "更新失败，请重试"
                        )
                    MacSparkleStatus.Cancelled ->
                        return PlatformUpdateResult.DownloadFailed("已取消下载")
                }
                // Cancelling the caller throws here or in withContext, which exits the loop and
                // runs the finally block.
                delay(250)
            }
        } finally {
            // Stop the Sparkle session when the calling coroutine was cancelled
            if (!currentCoroutineContext().isActive) {
                // Checked through isActive so that returns on terminal statuses leave the session
                // alone; only a cancelled caller stops it.
                MacSparkleUpdater.cancel()
            }
        }
    }
}

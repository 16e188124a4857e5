/*
 * Carries out shell commands that reach outside the UI: finishing a workbench save, opening the
 * customer-service page, and running platform updates. An update is first checked with
 * PlatformUpdateCoordinator.prepare, then run with execute inside a launched job. Progress and
 * results are written back to AppShellCoordinator under the operation id that beginUpdateOperation
 * returned. Results for an operation that is no longer active are dropped.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.core.settings.AppUpdatePhase
import com.ixlatia.txgj.pc.core.settings.AppUpdateProgress
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCompletionInfo
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.foundation.platform.MacSparkleUpdater
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
internal fun rememberAppShellCommandCoordinator(
    shellCoordinator: AppShellCoordinator,
    messageHostState: AppMessageHostState,
    coroutineScope: CoroutineScope
): AppShellCommandCoordinator {
    // The update coordinator is remembered once. The command coordinator is rebuilt only when one
    // of the remember keys changes.
    val updateCoordinator = remember { PlatformUpdateCoordinator() }
    return remember(shellCoordinator, updateCoordinator, messageHostState, coroutineScope) {
        AppShellCommandCoordinator(
            shellCoordinator = shellCoordinator,
            updateCoordinator = updateCoordinator,
            messageHostState = messageHostState,
            coroutineScope = coroutineScope
        )
    }
}

/** 收敛 App Shell 的外部命令、更新执行和导航副作用。 */
internal class AppShellCommandCoordinator(
    private val shellCoordinator: AppShellCoordinator,
    private val updateCoordinator: PlatformUpdateCoordinator,
    private val messageHostState: AppMessageHostState,
    private val coroutineScope: CoroutineScope
) {
    /**
     * Holds the job from the latest startUpdateInstall download, which cancelUpdateDownload
     * cancels.
     */
    private var updateJob: Job? = null

    /** 处理工作台异步保存结束；本地保存成功时打开对应的本地记录。 */
    fun finishWorkbenchSave(
        sessionId: Long,
        completion: ImageWorkbenchCompletionInfo
    ) {
        // A completion from a session that is no longer the current workbench session is ignored,
        // so it cannot open a record.
        if (shellCoordinator.state.workbenchSession?.sessionId != sessionId) return
        if (!completion.isSavedToLocal) return
        completion.recordId?.let { recordId ->
            shellCoordinator.openRecord(recordId)
        }
    }

    /** 打开企业微信客服入口，并把浏览器打开结果反馈给用户。 */
    fun openCustomerService() {
        DesktopBrowser.open("https://work.weixin.qq.com/kfid/YOUR_KF_ID")
            .onSuccess {
                // Both outcomes show their message from a launched coroutine. The failure falls
                // back to fixed text when the error has no message.
                coroutineScope.launch {
                    messageHostState.showMessage("已打开企业微信客服", AppMessageType.Success)
                }
            }
            .onFailure { error ->
                coroutineScope.launch {
                    messageHostState.showMessage(error.message ?: "打开客服失败", AppMessageType.Error)
                }
            }
    }

    /** 只在下载阶段取消更新任务。 */
    fun cancelUpdateDownload() {
        // Outside the Downloading phase this does nothing, so an install in progress is not
        // cancelled from here.
        if (shellCoordinator.state.updateProgress?.phase != AppUpdatePhase.Downloading) return
        updateJob?.cancel()
    }

    /** 统一处理已就绪更新的重启安装和平台更新执行。 */
    fun startUpdateInstall() {
        val current = shellCoordinator.state
        // An update that is already ready goes straight to restart-and-install and skips
        // preparation.
        if (current.updateReady) {
            restartWithPreparedUpdate()
            return
        }

        val prepared = updateCoordinator.prepare(current.latestVersionInfo)
        when (prepared) {
            PlatformUpdatePreparation.MissingPackage -> reportUpdateIssue("暂无可用更新包，请稍后重试或退出应用")
            is PlatformUpdatePreparation.Unavailable -> reportUpdateIssue(prepared.message)
            is PlatformUpdatePreparation.Ready -> {
                // A null operation id means no operation was started, so nothing is launched.
                val operationId = shellCoordinator.beginUpdateOperation() ?: return
                updateJob = coroutineScope.launch {
                    try {
                        val result = coroutineScope {
                            // The conflated channel keeps only the newest snapshot. trySend from
                            // the execute callback therefore never waits, and a slow reporter
                            // skips stale snapshots instead of queueing them.
                            val progressChannel = Channel<AppUpdateProgress>(Channel.CONFLATED)
                            val reporter = launch {
                                for (snapshot in progressChannel) {
                                    shellCoordinator.reportUpdateProgress(operationId, snapshot)
                                }
                            }
                            try {
                                updateCoordinator.execute(prepared) { snapshot ->
                                    progressChannel.trySend(snapshot)
                                }
                            } finally {
                                // Closing the channel ends the reporter's loop. Joining it makes
                                // every delivered snapshot get reported before the result or error
                                // is handled.
                                progressChannel.close()
                                reporter.join()
                            }
                        }
                        consumeUpdateResult(result, operationId)
                    } catch (throwable: Exception) {
                        try {
                            // A cancellation caught here first closes the operation with the
                            // cancelled-download text and is then rethrown. Any other exception
                            // falls through to the failure report.
                            rethrowIfCancellation(throwable)
                        } catch (cancellation: CancellationException) {
                            // 取消下载时结束当前更新操作，再继续向上传播取消
                            shellCoordinator.completeUpdateOperation(operationId, null, "已取消下载，可随时重新下载。")
                            throw cancellation
                        }
                        reportUpdateFailure(operationId, throwable.message ?: "更新失败，请重试")
                    }
                }
            }
        }
    }

    /** 重新校验平台更新入口并刷新就绪状态。 */
    fun refreshUpdateAvailability() {
        if (shellCoordinator.state.updateReady) return
        val latest = shellCoordinator.state.latestVersionInfo ?: return
        when (val prepared = updateCoordinator.prepare(latest)) {
            PlatformUpdatePreparation.MissingPackage ->
                shellCoordinator.markUpdateReady("暂无可用更新包，请稍后重试或退出应用")
            is PlatformUpdatePreparation.Unavailable ->
                shellCoordinator.markUpdateReady(prepared.message)
            is PlatformUpdatePreparation.Ready -> shellCoordinator.markUpdateReady()
        }
    }

    private suspend fun consumeUpdateResult(result: PlatformUpdateResult, operationId: Long) {
        // The result is dropped when the operation is no longer active.
        if (!shellCoordinator.isActiveUpdateOperation(operationId)) return
        // DownloadFailed and LaunchFailed pass their message as the error. Other results pass it
        // as the third argument instead, and DownloadReady also marks the latest version as
        // downloaded.
        val failed = result is PlatformUpdateResult.DownloadFailed ||
            result is PlatformUpdateResult.LaunchFailed
        if (failed) {
            shellCoordinator.completeUpdateOperation(operationId, result.message)
        } else {
            shellCoordinator.completeUpdateOperation(operationId, null, result.message)
            if (result is PlatformUpdateResult.DownloadReady) {
                shellCoordinator.state.latestVersionInfo?.let(shellCoordinator::markUpdateDownloaded)
            }
        }
    }

    /** 重启前确认工作台空闲与当前平台，避免中断本地处理任务。 */
    private fun restartWithPreparedUpdate() {
        if (shellCoordinator.state.workbenchBusy) {
            reportUpdateIssue("请等待当前图片处理完成后再重启。")
            return
        }
        // Only macOS installs in place. Every other platform is told to download the new
        // installer.
        if (DesktopPlatform.current == DesktopPlatform.MacOs) {
            val operationId = shellCoordinator.beginUpdateOperation() ?: return
            // 启动安装不是最终结果；先标记安装中并保持进度可追踪。
            shellCoordinator.reportUpdateProgress(
                operationId = operationId,
                progress = AppUpdateProgress(phase = AppUpdatePhase.Installing)
            )
            shellCoordinator.showUpdateDetails()
            // installNow runs on the IO dispatcher. Only its failure completes the operation here,
            // so a successful start leaves the Installing progress shown.
            coroutineScope.launch {
                withContext(Dispatchers.IO) {
                    MacSparkleUpdater.installNow()
                }
                    .onFailure {
                        shellCoordinator.completeUpdateOperation(
                            operationId = operationId,
                            errorMessage = it.message ?: "未能启动更新，请重试"
                        )
                    }
            }
            return
        }
        reportUpdateIssue("请通过官网下载新版安装器")
    }

    private fun reportUpdateIssue(message: String) {
        // Issues are shown by marking the update ready with the message and then opening the
        // update details.
        shellCoordinator.markUpdateReady(message)
        shellCoordinator.showUpdateDetails()
    }

    private suspend fun reportUpdateFailure(operationId: Long, message: String) {
        shellCoordinator.completeUpdateOperation(operationId, message)
    }
}

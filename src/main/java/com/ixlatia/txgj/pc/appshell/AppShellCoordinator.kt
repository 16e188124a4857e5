/*
 * Keeps the app shell's navigation, workbench, overlay and update state as one immutable
 * AppShellState snapshot inside Compose state, and replaces the whole snapshot with copy on every
 * change so readers see a consistent view. Actions that leave the workbench pass through
 * withWorkbenchExitGuard, so a registered guard can delay or cancel them; closing or opening a
 * workbench drops that guard. Version checks and update operations get increasing ids, and callers
 * pass those ids back so results from stale async work are ignored. Neither a version check nor an
 * update operation can start while the other is running.
 */
package com.ixlatia.txgj.pc.appshell

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.pc.AppSection
import com.ixlatia.txgj.pc.AppUpdateTitleBarState
import com.ixlatia.txgj.pc.ImageWorkbenchSession
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.settings.AppUpdatePhase
import com.ixlatia.txgj.pc.core.settings.AppUpdateProgress
import com.ixlatia.txgj.pc.feature.mine.MineMarketingTab
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import java.io.File

/**
 * 应用壳层的会话/弹层协调器。
 * 读写集中在这里，壳层只消费快照并把用户操作回传到这里。
 */
internal class AppShellCoordinator(
    initialForcedUpdate: VersionInfo? = null
) {
    /**
     * A forced update passed in at startup is shown right away as Ready in the title bar;
     * otherwise the title bar starts Idle.
     */
    private val stateHolder = mutableStateOf(
        AppShellState(
            latestVersionInfo = initialForcedUpdate,
            updateTitleBarState = if (initialForcedUpdate != null) {
                AppUpdateTitleBarState.Ready
            } else {
                AppUpdateTitleBarState.Idle
            }
        )
    )

    /**
     * Every method rebuilds state from the current snapshot via copy, so a write that reads state
     * after another write in the same method sees the newer values.
     */
    var state: AppShellState
        get() = stateHolder.value
        private set(value) {
            stateHolder.value = value
        }

    /**
     * nextVersionCheckId only grows. latestVersionCheckId is the id of the newest check, and
     * latestAcceptedVersionCheckId stops the same result from being accepted twice.
     */
    private var nextVersionCheckId = 0L
    private var latestVersionCheckId = 0L
    private var latestAcceptedVersionCheckId = 0L
    private var nextUpdateOperationId = 0L
    /**
     * Null when no update operation is running. A non-null value also blocks beginVersionCheck.
     */
    private var activeUpdateOperationId: Long? = null
    /**
     * The guard receives the pending action. It runs the action to let navigation go on, or skips
     * it to cancel.
     */
    private var editorExitGuard: ((() -> Unit) -> Unit)? = null

    // 设置后，离开工作台的操作都先交给守卫决定是否继续执行。
    fun registerEditorExitGuard(guard: ((() -> Unit) -> Unit)?) {
        editorExitGuard = guard
    }

    fun withWorkbenchExitGuard(action: () -> Unit) {
        // invoke returns Unit, which is non-null, so the elvis branch runs the action directly
        // only when no guard is registered.
        editorExitGuard?.invoke(action) ?: action()
    }

    fun closeWorkbench() {
        // The guard belongs to the editor being closed. Keeping it would let a gone editor
        // intercept later navigation.
        editorExitGuard = null
        state = state.copy(
            workbenchSession = null,
            workbenchBusy = false,
            workbenchExitConfirmVisible = false
        )
    }

    fun requestCloseWorkbench() {
        // While the workbench is busy, closing only raises the confirmation. The guard gets a
        // chance to intervene first in both cases.
        withWorkbenchExitGuard {
            if (state.workbenchBusy) {
                state = state.copy(workbenchExitConfirmVisible = true)
            } else {
                closeWorkbench()
            }
        }
    }

    fun openMineMarketingTab(tab: MineMarketingTab) {
        withWorkbenchExitGuard {
            // The workbench is closed first, and the pending tab waits in state until the settings
            // screen calls consumePendingMineMarketingTab.
            closeWorkbench()
            state = state.copy(
                selectedSection = AppSection.Settings,
                pendingMineMarketingTab = tab,
                pendingSettingsMenu = SettingsMenu.Account
            )
        }
    }

    fun openWorkbench(
        feature: AppFeature,
        sourceFiles: List<File>
    ) {
        withWorkbenchExitGuard {
            // A new session's editor is expected to register its own guard, so the previous one is
            // dropped here.
            editorExitGuard = null
            state = state.copy(
                searchQuery = "",
                workbenchSession = ImageWorkbenchSession(feature, sourceFiles, System.nanoTime()),
                sourcePickerRequest = null,
                sourcePickerVisible = false
            )
        }
    }

    fun replaceWorkbenchSourceFiles(files: List<File>) {
        // Does nothing when no workbench is open.
        val session = state.workbenchSession ?: return
        state = state.copy(workbenchSession = session.copy(sourceFiles = files))
    }

    fun updateWorkbenchBusy(busy: Boolean) {
        state = state.copy(workbenchBusy = busy)
    }

    // 显示图片来源选择器；request 保留到退出动画结束。
    fun showImageSourcePicker(
        feature: AppFeature,
        origin: Offset?
    ) {
        state = state.copy(
            sourcePickerRequest = ImageSourcePickerRequest(feature, origin),
            sourcePickerVisible = true
        )
    }

    fun hideImageSourcePicker() {
        state = state.copy(sourcePickerVisible = false)
    }

    fun finishImageSourcePickerExit() {
        // 退出动画结束后才释放 request；若期间又打开了新 picker，不能清掉新实例。
        if (!state.sourcePickerVisible) {
            state = state.copy(sourcePickerRequest = null)
        }
    }

    /**
     * Clears the request at once, unlike hideImageSourcePicker, which keeps it until
     * finishImageSourcePickerExit.
     */
    fun dismissImageSourcePicker() {
        state = state.copy(sourcePickerRequest = null, sourcePickerVisible = false)
    }

    fun selectSection(section: AppSection) {
        // Settings goes through openSettingsMenu so it uses the exit guard, closes the workbench
        // and bumps accountOverviewRequest. Other sections switch directly and leave any workbench
        // session in place.
        if (section == AppSection.Settings) {
            openSettingsMenu(SettingsMenu.Account)
            return
        }
        state = state.copy(selectedSection = section)
    }

    fun openSettingsMenu(menu: SettingsMenu) {
        withWorkbenchExitGuard {
            closeWorkbench()
            state = state.copy(
                selectedSection = AppSection.Settings,
                pendingMineMarketingTab = null,
                pendingSettingsMenu = menu,
                accountOverviewRequest = if (menu == SettingsMenu.Account) {
                    // Grows on every Account open, for example 3 to 4, so observers keyed on it
                    // react even when the menu was already Account.
                    state.accountOverviewRequest + 1
                } else {
                    state.accountOverviewRequest
                }
            )
        }
    }

    /**
     * Called after the settings screen handles the menu, so the same request is not applied again
     * on the next recomposition.
     */
    fun consumePendingSettingsMenu() {
        state = state.copy(pendingSettingsMenu = null)
    }

    fun consumePendingMineMarketingTab() {
        state = state.copy(pendingMineMarketingTab = null)
    }

    fun openRecord(recordId: Long) {
        withWorkbenchExitGuard {
            closeWorkbench()
            state = state.copy(
                selectedSection = AppSection.Records,
                selectedRecordId = recordId
            )
        }
    }

    fun selectRecord(recordId: Long?) {
        state = state.copy(selectedRecordId = recordId)
    }

    fun updateSearchQuery(query: String) {
        state = state.copy(searchQuery = query)
    }

    fun openSearchOverlay(additionalBlockingOverlay: Boolean): Boolean {
        // 工作台打开或有阻塞弹层时不显示搜索层。
        if (state.workbenchSession != null) return false
        // hasBlockingOverlay also counts a picker whose exit animation is still running.
        if (hasBlockingOverlay(additionalBlockingOverlay)) return false
        state = state.copy(searchOverlayVisible = true)
        return true
    }

    fun closeSearchOverlay(clearQuery: Boolean = false) {
        state = state.copy(
            searchOverlayVisible = false,
            searchQuery = if (clearQuery) "" else state.searchQuery
        )
    }

    fun toggleSearchOverlay(additionalBlockingOverlay: Boolean): Boolean {
        // Returns true when it closes the overlay. It returns false only when opening is refused.
        if (state.searchOverlayVisible) {
            closeSearchOverlay()
            return true
        }
        return openSearchOverlay(additionalBlockingOverlay)
    }

    /**
     * A forced update counts as a visible overlay for as long as latestVersionInfo stays forced,
     * whether or not the dialog is shown.
     */
    fun hasVisibleOverlay(additionalBlockingOverlay: Boolean): Boolean =
        state.latestVersionInfo?.isForceUpdate == true ||
            state.updateDialogVisible ||
            state.sourcePickerVisible ||
            additionalBlockingOverlay ||
            state.searchOverlayVisible ||
            state.workbenchExitConfirmVisible ||
            state.applicationExitConfirmVisible

    /**
     * A non-null sourcePickerRequest with sourcePickerVisible false means the picker is still
     * animating out, and it still blocks.
     */
    fun hasBlockingOverlay(additionalBlockingOverlay: Boolean): Boolean =
        hasVisibleOverlay(additionalBlockingOverlay) ||
            state.sourcePickerRequest != null

    fun showUpdateDetails() {
        state = state.copy(updateDialogVisible = true)
    }

    fun dismissUpdateDetails() {
        // The dialog cannot be dismissed for a forced update or while installation is in progress.
        if (state.latestVersionInfo?.isForceUpdate == true) return
        if (state.updateProgress?.phase == AppUpdatePhase.Installing) return
        state = state.copy(updateDialogVisible = false)
    }

    fun beginVersionCheck(): Long? {
        // Returns null when a check or an update operation is already running. Otherwise it
        // returns the id the caller must pass to acceptVersionCheck and finishVersionCheck.
        if (state.checkingVersion || activeUpdateOperationId != null) return null
        state = state.copy(
            checkingVersion = true,
            versionCheckMessage = null,
            versionCheckFailed = false
        )
        nextVersionCheckId += 1
        latestVersionCheckId = nextVersionCheckId
        return latestVersionCheckId
    }

    fun acceptVersionCheck(versionCheckId: Long): Boolean {
        // Accepts only the newest check, and only once. If check 3 was started, a result for 2 is
        // refused, and a second accept for 3 is refused.
        if (versionCheckId != latestVersionCheckId ||
            versionCheckId <= latestAcceptedVersionCheckId
        ) {
            return false
        }
        latestAcceptedVersionCheckId = versionCheckId
        return true
    }

    fun finishVersionCheck(versionCheckId: Long, message: String?, failed: Boolean) {
        // Only the newest check clears the spinner. It does not depend on acceptVersionCheck
        // having been called.
        if (versionCheckId != latestVersionCheckId) return
        state = state.copy(
            checkingVersion = false,
            versionCheckMessage = message,
            versionCheckFailed = failed
        )
    }

    fun publishVersionUpdate(versionInfo: VersionInfo) {
        val updateBusy = activeUpdateOperationId != null
        // The downloaded marker survives only for the same versionCode. Example: updateReady with
        // 120, then 121 is published: markerMatches is false, so the title bar shows Ready,
        // updateReady becomes false and the old error is cleared.
        val markerMatches = state.updateReady &&
            state.latestVersionInfo?.versionCode == versionInfo.versionCode
        state = state.copy(
            latestVersionInfo = versionInfo,
            updateTitleBarState = when {
                updateBusy -> AppUpdateTitleBarState.Working
                state.updateReady -> if (markerMatches) {
                    AppUpdateTitleBarState.Downloaded
                } else {
                    AppUpdateTitleBarState.Ready
                }
                else -> AppUpdateTitleBarState.Ready
            },
            updateErrorMessage = if (updateBusy || markerMatches) {
                state.updateErrorMessage
            } else {
                null
            },
            updateStatusMessage = if (updateBusy) state.updateStatusMessage else null,
            updateReady = markerMatches
        )
    }

    fun clearVersionUpdate() {
        state = state.copy(
            latestVersionInfo = null,
            updateTitleBarState = if (activeUpdateOperationId != null) {
                AppUpdateTitleBarState.Working
            } else {
                AppUpdateTitleBarState.Idle
            },
            updateErrorMessage = null,
            updateStatusMessage = null,
            updateReady = false,
            updateProgress = null
        )
    }

    fun beginUpdateOperation(): Long? {
        // Mirrors beginVersionCheck: returns null while either kind of work is running.
        if (activeUpdateOperationId != null || state.checkingVersion) return null
        nextUpdateOperationId += 1
        val operationId = nextUpdateOperationId
        activeUpdateOperationId = operationId
        state = state.copy(
            updateTitleBarState = AppUpdateTitleBarState.Working,
            updateErrorMessage = null,
            updateStatusMessage = null,
            updateProgress = AppUpdateProgress(phase = AppUpdatePhase.Downloading)
        )
        return operationId
    }

    fun markUpdateDownloaded(version: VersionInfo) {
        // 不把旧版本的下载标记覆盖到更新的版本上。
        val currentVersionCode = state.latestVersionInfo?.versionCode ?: 0
        if (currentVersionCode > version.versionCode) return
        // Keeps the existing VersionInfo instance when the codes match, and falls back to the
        // downloaded one otherwise.
        val stableVersion = state.latestVersionInfo?.takeIf {
            it.versionCode == version.versionCode
        } ?: version
        state = state.copy(
            latestVersionInfo = stableVersion,
            updateReady = true,
            updateTitleBarState = AppUpdateTitleBarState.Downloaded,
            updateErrorMessage = null
        )
    }

    fun isActiveUpdateOperation(operationId: Long): Boolean =
        activeUpdateOperationId == operationId

    fun reportUpdateProgress(
        operationId: Long,
        progress: AppUpdateProgress
    ) {
        // Progress from an operation that is no longer active is dropped.
        if (activeUpdateOperationId == operationId) {
            state = state.copy(updateProgress = progress)
        }
    }

    fun completeUpdateOperation(
        operationId: Long,
        errorMessage: String? = null,
        statusMessage: String? = null
    ): Boolean {
        if (activeUpdateOperationId != operationId) return false
        // The id must be cleared before markUpdateReady, because that method returns early while
        // an operation is active.
        activeUpdateOperationId = null
        markUpdateReady(errorMessage = errorMessage)
        state = state.copy(
            updateStatusMessage = statusMessage,
            updateProgress = null
        )
        return true
    }

    fun markUpdateReady(errorMessage: String? = null) {
        if (activeUpdateOperationId != null) return
        // The title bar goes back to Downloaded if a download is ready, Ready if a version is
        // known, and Idle otherwise.
        val stateAfterFailure = when {
            state.updateReady -> AppUpdateTitleBarState.Downloaded
            state.latestVersionInfo != null -> AppUpdateTitleBarState.Ready
            else -> AppUpdateTitleBarState.Idle
        }
        state = state.copy(
            updateTitleBarState = stateAfterFailure,
            updateErrorMessage = errorMessage
                ?.trim()
                ?.take(500)
                ?.takeIf(String::isNotEmpty)
        )
    }

    fun requestApplicationExit(): Boolean {
        // True means the app may exit now. False means a confirmation was shown because the
        // workbench is busy.
        if (!state.workbenchBusy) return true
        state = state.copy(applicationExitConfirmVisible = true)
        return false
    }

    fun dismissWorkbenchExitConfirmation() {
        state = state.copy(workbenchExitConfirmVisible = false)
    }

    fun dismissApplicationExitConfirmation() {
        state = state.copy(applicationExitConfirmVisible = false)
    }
}

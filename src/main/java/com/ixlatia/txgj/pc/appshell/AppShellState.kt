/*
 * Holds the desktop app shell's whole UI state as one immutable value. It covers the selected
 * section and search, the image workbench session with its busy flag and exit confirmations, the
 * image source picker, pending targets for the mine and settings screens, and the state of update
 * downloads and version checks.
 */
package com.ixlatia.txgj.pc.appshell

import com.ixlatia.txgj.pc.AppSection
import com.ixlatia.txgj.pc.AppUpdateTitleBarState
import com.ixlatia.txgj.pc.ImageWorkbenchSession
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.settings.AppUpdateProgress
import com.ixlatia.txgj.pc.feature.mine.MineMarketingTab
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu

/**
 * Every property has a default, so AppShellState() is the startup state: the Home section, an
 * empty search, no workbench session, no dialog or overlay showing, and an Idle update title bar.
 */
internal data class AppShellState(
    val selectedSection: AppSection = AppSection.Home,
    val searchQuery: String = "",
    val searchOverlayVisible: Boolean = false,
    val workbenchSession: ImageWorkbenchSession? = null,
    val workbenchBusy: Boolean = false,
    val workbenchExitConfirmVisible: Boolean = false,
    val applicationExitConfirmVisible: Boolean = false,
    val sourcePickerRequest: ImageSourcePickerRequest? = null,
    val sourcePickerVisible: Boolean = false,
    val selectedRecordId: Long? = null,
    val pendingMineMarketingTab: MineMarketingTab? = null,
    val pendingSettingsMenu: SettingsMenu? = null,
    val accountOverviewRequest: Int = 0,
    val latestVersionInfo: VersionInfo? = null,
    val updateTitleBarState: AppUpdateTitleBarState = AppUpdateTitleBarState.Idle,
    val updateErrorMessage: String? = null,
    val updateStatusMessage: String? = null,
    val updateReady: Boolean = false,
    val updateProgress: AppUpdateProgress? = null,
    val checkingVersion: Boolean = false,
    val versionCheckMessage: String? = null,
    val versionCheckFailed: Boolean = false,
    val updateDialogVisible: Boolean = false,
)

/*
 * Builds the main window content of the desktop app and runs its version checks. MainShell gathers
 * the shell coordinator's state, the session and wallet flows, and the message, overlay and login
 * hosts. It lays them out as a title bar over either an open workbench or a navigation rail with
 * the workspace, and draws an overlay host on top. Clicks and key presses go to the shell
 * coordinator (navigation, overlays, workbench) or the command coordinator (installing updates,
 * support, save completion), and the layout recomposes from the coordinator's state.
 * checkForUpdates asks the server for version info, and applyVersionCheckResult reconciles that
 * answer with any stored forced update before publishing or clearing it. Several effects wait 110
 * ms after something hides before they move focus or clear state.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import com.ixlatia.txgj.editor.ui.EditorTheme
import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.appshell.rememberAppShellCoordinator
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.VersionInfo
import com.ixlatia.txgj.pc.core.settings.AppVersionUpdateAvailability
import com.ixlatia.txgj.pc.core.settings.SettingsService
import com.ixlatia.txgj.pc.core.settings.updateAvailability
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.feature.mine.MineMarketingTab
import com.ixlatia.txgj.pc.feature.mine.rememberLoginDialogHostState
import com.ixlatia.txgj.pc.feature.settings.AppVersionUpdateActions
import com.ixlatia.txgj.pc.feature.settings.AppVersionUpdatePanel
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.platform.DesktopBrowser
import com.ixlatia.txgj.pc.foundation.platform.DesktopStartupTrace
import com.ixlatia.txgj.pc.foundation.platform.ForcedUpdateStateStore
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.components.AppNavigationRail
import com.ixlatia.txgj.pc.ui.components.AppOverlayState
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.components.LocalAppOverlay
import com.ixlatia.txgj.pc.ui.components.glassDialogBackdrop
import com.ixlatia.txgj.pc.ui.components.rememberAppMessageHostState
import com.ixlatia.txgj.pc.ui.components.rememberAppOverlayState

import java.awt.Window
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// The startup update check runs only once per process.
private val startupUpdateCheckStarted = AtomicBoolean(false)

/**
 * Hosts the whole shell. exitRequestToken works as a trigger: each new positive value starts one
 * exit attempt, and onConfirmExit is called only when the workbench guard and the coordinator
 * allow it. titleBar is a slot that receives a fully built AppTitleBarState, and the editor layout
 * passes a changed copy of it.
 */
@Composable
internal fun MainShell(
    dependencies: AppDependencies,
    parentWindow: Window,
    isDarkTheme: Boolean,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    showFavoriteFeatures: Boolean,
    onShowFavoriteFeaturesChange: (Boolean) -> Unit,
    favoriteOwnerUserId: Long?,
    favoriteFeatureCodes: List<String>,
    onFavoriteFeatureCodesChange: (List<String>) -> Unit,
    exitRequestToken: Long,
    onConfirmExit: () -> Unit,
    titleBar: @Composable (AppTitleBarState) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Loads a persisted forced update for the running version code once per composition. It seeds
    // the coordinator's initial state and is checked again in the startup effect below.
    val restoredForcedUpdate = remember { ForcedUpdateStateStore.loadActive(SettingsService.currentVersionCode) }
    val shellCoordinator = rememberAppShellCoordinator(restoredForcedUpdate)
    val shellState = shellCoordinator.state
    // collectAsState recomposes the title bar whenever the session or the wallet emits a new
    // value.
    val session by dependencies.workspace.mine.sessionService.observeSession().collectAsState()
    val wallet by dependencies.workspace.mine.scoreService.observeWallet().collectAsState()
    val homeListState = rememberLazyListState()
    val appFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val messageHostState = rememberAppMessageHostState()
    val appOverlayState = rememberAppOverlayState()
    val loginDialogHostState = rememberLoginDialogHostState()
    // Tracks login dialog visibility but turns false 110 ms later than the dialog does. It is kept
    // as a MutableState so the key handler and toggleSearchOverlay read its current value and not
    // a copy taken when they were built.
    val retainLoginOverlayState = remember { mutableStateOf(loginDialogHostState.visible) }
    var retainLoginOverlay by retainLoginOverlayState
    // The source selection coordinator shares the overlay host, the message host and the coroutine
    // scope with the shell, so its pickers and messages show in the same layers.
    val sourceSelectionCoordinator = rememberImageSourceSelectionCoordinator(
        shellCoordinator,
        appOverlayState,
        messageHostState,
        scope,
    )
    // Update install, customer service and save completion all go through this coordinator, which
    // shares the same message host and scope.
    val commandCoordinator = rememberAppShellCommandCoordinator(shellCoordinator, messageHostState, scope)
    // Restarts on every visibility change. Showing sets the flag at once; hiding sets it only
    // after 110 ms. If the dialog hides at t=0 and reopens at t=50 ms, this run is cancelled
    // before its delay ends, so the flag never drops to false.
    LaunchedEffect(loginDialogHostState.visible) {
        if (!loginDialogHostState.visible) {
            delay(110L)
        }
        retainLoginOverlay = loginDialogHostState.visible
    }
    // When the picker has been hidden while a request is still set, this waits 110 ms. It checks
    // visibility again before finishing the exit, so a picker that reopened in that gap is left
    // alone.
    LaunchedEffect(shellState.sourcePickerVisible, shellState.sourcePickerRequest) {
        if (!shellState.sourcePickerVisible && shellState.sourcePickerRequest != null) {
            delay(110L)
            if (!shellState.sourcePickerVisible) {
                shellCoordinator.finishImageSourcePickerExit()
            }
        }
    }
    // Gives the root Box focus after the first composition, once the focusRequester modifier is
    // attached, so the preview key handler gets shortcuts without a click first.
    LaunchedEffect(Unit) {
        appFocusRequester.requestFocus()
    }
    // The same panel serves two places: inDialog=false inside the settings workspace and true in
    // the overlay host. Both read shellState as they compose, so they show the same check,
    // progress and error.
    val versionUpdateContent: @Composable (Boolean) -> Unit = { inDialog ->
        AppVersionUpdatePanel(
            versionInfo = shellState.latestVersionInfo,
            ready = shellState.updateReady,
            checking = shellState.checkingVersion,
            checkMessage = shellState.versionCheckMessage,
            checkFailed = shellState.versionCheckFailed,
            progress = shellState.updateProgress,
            errorMessage = shellState.updateErrorMessage,
            statusMessage = shellState.updateStatusMessage,
            onCheck = VersionUpdateCheckAction(shellCoordinator, scope, dependencies, commandCoordinator),
            onInstall = { commandCoordinator.startUpdateInstall() },
            onCancelDownload = VersionUpdateContentCancelAction(commandCoordinator),
            inDialog = inDialog,
        )
    }
    // Compact install and cancel buttons for the update dialog. They read the same shellState
    // fields as the panel above.
    val versionUpdateActions: @Composable () -> Unit = {
        AppVersionUpdateActions(
            versionInfo = shellState.latestVersionInfo,
            ready = shellState.updateReady,
            checking = shellState.checkingVersion,
            progress = shellState.updateProgress,
            errorMessage = shellState.updateErrorMessage,
            onInstall = { commandCoordinator.startUpdateInstall() },
            onCancelDownload = VersionUpdateCancelAction(commandCoordinator),
        )
    }
    val settingsService = dependencies.workspace.settings.settingsService
    // Startup update handling, skipped entirely in Mac App Store builds. A restored forced update
    // refreshes availability before the once-per-process guard, so this runs every time the effect
    // starts. compareAndSet lets only the first caller in the process start a network check, even
    // if MainShell is composed again.
    LaunchedEffect(settingsService) {
        if (DesktopDistribution.isMacAppStore) return@LaunchedEffect
        if (restoredForcedUpdate != null) {
            commandCoordinator.refreshUpdateAvailability()
        }
        if (!startupUpdateCheckStarted.compareAndSet(false, true)) return@LaunchedEffect
        checkForUpdates(shellCoordinator, scope, dependencies, commandCoordinator)
    }
    // Both helpers read state when called. The login dialog and any blocking app overlay count as
    // overlays on top of the coordinator's own. hasVisibleOverlay ignores the retained login flag,
    // so the backdrop clears as soon as login hides. Search stays blocked for the 110 ms retention
    // period.
    fun hasVisibleOverlay(): Boolean {
        return shellCoordinator.hasVisibleOverlay(additionalBlockingOverlay = loginDialogHostState.visible || appOverlayState.hasBlockingOverlay)
    }
    fun openSearchOverlay(): Boolean {
        return shellCoordinator.openSearchOverlay(additionalBlockingOverlay = loginDialogHostState.visible || retainLoginOverlay || appOverlayState.hasBlockingOverlay)
    }
    // After search closes, this waits 110 ms and gives focus back to the root only if no other
    // overlay is showing. It also runs once at start, while search is hidden.
    LaunchedEffect(shellState.searchOverlayVisible) {
        if (!shellState.searchOverlayVisible) {
            delay(110L)
            if (!hasVisibleOverlay()) {
                appFocusRequester.requestFocus()
            }
        }
    }
    // Opens the image editor workbench with no files only when both system properties equal
    // "true". Any other value, or a missing property, does nothing.
    LaunchedEffect(Unit) {
        if (System.getProperty("txgj.editor.open") == "true" && System.getProperty("txgj.editor.preview") == "true") {
            shellCoordinator.openWorkbench(AppFeature.IMAGE_EDITOR, emptyList())
        }
    }
    // A token of zero or less counts as no request. The effect is keyed on the token, so sending
    // the same value again does not retry; the caller must send a new positive value. The exit
    // request runs inside the workbench exit guard.
    LaunchedEffect(exitRequestToken) {
        if (exitRequestToken <= 0L) return@LaunchedEffect
        shellCoordinator.withWorkbenchExitGuard {
            if (shellCoordinator.requestApplicationExit()) {
                onConfirmExit()
            }
        }
    }
    // Descendants, including the workspace and overlay host, read the message, overlay and login
    // hosts through these locals and not through parameters.
    CompositionLocalProvider(
        LocalAppMessageHost provides messageHostState,
        LocalAppOverlay provides appOverlayState,
        LocalLoginDialogHost provides loginDialogHostState,
    ) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .drawWithContent {
                    // drawWithContent runs on every draw pass, so the mark is called after each
                    // frame is drawn, not only the first one.
                    drawContent()
                    DesktopStartupTrace.mark("workspace_drawn")
                }
                .focusRequester(appFocusRequester)
                .focusable()
                .onPreviewKeyEvent(
                    MainShellKeyShortcutHandler(
                        loginDialogHostState,
                        shellState,
                        shellCoordinator,
                        appOverlayState,
                        retainLoginOverlayState,
                    ),
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Base title bar state for both layouts. When no download is running and no error is
            // shown, an update click starts the install. Otherwise it opens the update details, so
            // a running or failed download is not restarted from the title bar.
            val titleBarState = AppTitleBarState(
                title = "图像工具",
                onRequestSearch = { openSearchOverlay() },
                updateState = shellState.updateTitleBarState,
                onUpdateClick = {
                    if (shellState.updateProgress == null && shellState.updateErrorMessage == null) {
                        commandCoordinator.startUpdateInstall()
                    } else {
                        shellCoordinator.showUpdateDetails()
                    }
                },
                onContactSupport = TitleBarCustomerServiceAction(commandCoordinator),
                session = session,
                wallet = wallet,
                onOpenScore = { shellCoordinator.openSettingsMenu(SettingsMenu.Account) },
                onLogin = { loginDialogHostState.show() },
                isDarkTheme = isDarkTheme,
                onToggleTheme = { onThemeModeChange(if (isDarkTheme) AppThemeMode.Light else AppThemeMode.Dark) },
            )
            // One workspace lambda is used by both layouts. Each caller passes a weight(1f)
            // modifier so the workspace fills the space left by the title bar or rail.
            val workspaceContent: @Composable (Modifier) -> Unit = { workspaceModifier ->
                MainWorkspace(
                    selectedSection = shellState.selectedSection,
                    dependencies = dependencies.workspace,
                    workbenchSession = shellState.workbenchSession,
                    isDarkTheme = isDarkTheme,
                    themeMode = themeMode,
                    onThemeModeChange = onThemeModeChange,
                    showFavoriteFeatures = showFavoriteFeatures,
                    onShowFavoriteFeaturesChange = onShowFavoriteFeaturesChange,
                    favoriteOwnerUserId = favoriteOwnerUserId,
                    favoriteFeatureCodes = favoriteFeatureCodes,
                    onFavoriteFeatureCodesChange = onFavoriteFeatureCodesChange,
                    onRequestImageSource = WorkspaceImageSourceRequestAction(sourceSelectionCoordinator),
                    onSelectImages = { feature ->
                        // The files already open seed the selection, so a confirm keeps, reorders
                        // or adds to them.
                        val seedFiles = shellState.workbenchSession?.sourceFiles.orEmpty()
                        sourceSelectionCoordinator.showResourceManager(
                            feature = feature,
                            mode = resourceFileSelectionMode(feature),
                            initialDirectory = seedFiles.firstOrNull()?.parentFile,
                            initialSelectedFiles = seedFiles,
                        )
                    },
                    onReplaceImages = { feature ->
                        val seedFiles = shellState.workbenchSession?.sourceFiles.orEmpty()
                        sourceSelectionCoordinator.showResourceManager(
                            feature = feature,
                            mode = resourceFileSelectionMode(feature),
                            initialDirectory = seedFiles.firstOrNull()?.parentFile,
                            replaceCurrentWorkbenchFiles = true,
                        )
                    },
                    onSelectFolder = { feature ->
                        sourceSelectionCoordinator.showResourceManager(feature, resourceFolderSelectionMode(feature))
                    },
                    onOpenRecordDetail = WorkspaceOpenRecordAction(shellCoordinator),
                    onReturnHome = {
                        if (!shellCoordinator.state.workbenchBusy) {
                            // Nothing happens while the workbench is busy. Otherwise the workbench
                            // close is requested first and Home is selected after it.
                            shellCoordinator.requestCloseWorkbench()
                            shellCoordinator.selectSection(AppSection.Home)
                        }
                    },
                    onSaveCompleted = WorkspaceFinishWorkbenchSaveAction(commandCoordinator),
                    onOpenScorePurchase = { shellCoordinator.openMineMarketingTab(MineMarketingTab.ScorePurchase) },
                    onOpenMemberPurchase = { shellCoordinator.openMineMarketingTab(MineMarketingTab.MemberPurchase) },
                    onWorkbenchSourceFilesChange = WorkspaceReplaceSourceFilesAction(shellCoordinator),
                    onWorkbenchBusyChange = WorkspaceUpdateBusyAction(shellCoordinator),
                    onEditorExitGuardChange = WorkspaceRegisterExitGuardAction(shellCoordinator),
                    selectedRecordId = shellState.selectedRecordId,
                    onSelectedRecordIdChange = WorkspaceSelectRecordAction(shellCoordinator),
                    pendingMineMarketingTab = shellState.pendingMineMarketingTab,
                    accountOverviewRequest = shellState.accountOverviewRequest,
                    onPendingMineMarketingTabConsumed = WorkspaceConsumeMineMarketingTabAction(shellCoordinator),
                    pendingSettingsMenu = shellState.pendingSettingsMenu,
                    onPendingSettingsMenuConsumed = WorkspaceConsumeSettingsMenuAction(shellCoordinator),
                    homeListState = homeListState,
                    onOpenCustomerService = WorkspaceCustomerServiceAction(commandCoordinator),
                    versionUpdateContent = { versionUpdateContent(false) },
                    modifier = workspaceModifier,
                )
            }
            // The backdrop effect covers only the main content. The overlay host is added as a
            // sibling afterwards, so dialogs are not drawn under the backdrop. The overlay check
            // runs again on every recomposition.
            val glassDialogBackdropModifier = Modifier
                .fillMaxSize()
                .glassDialogBackdrop(hasVisibleOverlay())
            Box(
                modifier = glassDialogBackdropModifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // A local copy lets the null check smart-cast, so the title lambda below can read
                // feature without further checks.
                val workbenchSession = shellState.workbenchSession
                if (workbenchSession != null) {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        // Reuses the base title bar state, adding the edited feature, a back label
                        // and a back action that closes the workbench.
                        val editorTitle: @Composable () -> Unit = {
                            titleBar(
                                titleBarState.copy(
                                    editingFeature = workbenchSession.feature,
                                    backText = "返回",
                                    onBack = EditorTitleCloseAction(shellCoordinator),
                                ),
                            )
                        }
                        // Only the feature with code "image_editor" draws its title bar inside
                        // EditorTheme. Every other workbench uses the app theme.
                        if (workbenchSession.feature.code == "image_editor") {
                            EditorTheme(
                                isDarkTheme = isDarkTheme,
                                content = { editorTitle() },
                            )
                        } else {
                            editorTitle()
                        }
                        // weight(1f) gives the workspace all the height left below the title bar.
                        workspaceContent(Modifier.weight(1f))
                    }
                } else {
                    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        titleBar(titleBarState)
                        Row(
                            modifier = Modifier.weight(1f).fillMaxWidth(),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Rail keys are AppSection names. Selection looks the section up by
                            // name, and first throws NoSuchElementException when no section
                            // matches, so every item key must equal an AppSection name.
                            AppNavigationRail(
                                selectedKey = shellState.selectedSection.name,
                                menuItems = AppPrimaryNavigationItems,
                                onSelected = { item ->
                                    shellCoordinator.selectSection(AppSection.entries.first { it.name == item.key })
                                },
                                bottomItem = AppSettingsNavigationItem,
                            )
                            workspaceContent(Modifier.weight(1f))
                        }
                    }
                }
            }
            // Added last in the outer Box, so it draws above the title bar, the rail and the
            // workspace.
            AppShellOverlayHost(
                parentWindow = parentWindow,
                state = shellState,
                shellCoordinator = shellCoordinator,
                sourceSelectionCoordinator = sourceSelectionCoordinator,
                overlayState = appOverlayState,
                loginDialogHostState = loginDialogHostState,
                dependencies = dependencies,
                messageHostState = messageHostState,
                versionUpdateContent = { versionUpdateContent(true) },
                versionUpdateActions = versionUpdateActions,
                onConfirmExit = onConfirmExit,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

/**
 * Returns false, with no state change, when the reconciliation rejects the answer. Otherwise a
 * stored forced update takes priority and is published. If there is none, the server info is
 * published unless it reports UpToDate, in which case any shown update is cleared. Example:
 * reconciliation yields a forced update → publish it and refresh availability; no forced update
 * and UpToDate → clear.
 */
private fun applyVersionCheckResult(
    shellCoordinator: AppShellCoordinator,
    commandCoordinator: AppShellCommandCoordinator,
    versionCheckId: Long,
    versionInfo: VersionInfo,
): Boolean {
    // Whether this id is still the latest check is not a reason to stop here. It goes to the
    // store's reconcile, which decides whether the answer is accepted.
    val isLatestVersionCheck = shellCoordinator.acceptVersionCheck(versionCheckId)
    val reconciliation = ForcedUpdateStateStore.reconcile(
        versionInfo,
        SettingsService.currentVersionCode,
        isLatestVersionCheck,
    )
    if (!reconciliation.accepted) return false
    val activeForcedUpdate = reconciliation.activeForcedUpdate
    if (activeForcedUpdate != null) {
        shellCoordinator.publishVersionUpdate(activeForcedUpdate)
        commandCoordinator.refreshUpdateAvailability()
    } else if (versionInfo.updateAvailability != AppVersionUpdateAvailability.UpToDate) {
        shellCoordinator.publishVersionUpdate(versionInfo)
        commandCoordinator.refreshUpdateAvailability()
    } else {
        shellCoordinator.clearVersionUpdate()
    }
    return true
}
/**
 * Checks the server for a newer version (startup and the check button), recording the outcome in
 * the shell state: a published update, "up to date", or a failure message.
 */
internal fun checkForUpdates(
    shellCoordinator: AppShellCoordinator,
    scope: CoroutineScope,
    dependencies: AppDependencies,
    commandCoordinator: AppShellCommandCoordinator,
) {
    // Store builds make no network call. They open the store page and finish the check with a
    // success or failure message based on the Result of DesktopBrowser.open.
    if (DesktopDistribution.isMacAppStore) {
        shellCoordinator.beginVersionCheck()?.also { versionCheckId ->
            val storeUrl = "https://apps.apple.com/app/idYOUR_APP_STORE_ID"
            val opened = DesktopBrowser.open(storeUrl)
            shellCoordinator.finishVersionCheck(
                versionCheckId,
                if (opened.isSuccess) "已打开 App Store，请在商店检查更新。" else "打开 App Store 失败，请重试。",
                opened.isFailure,
            )
        }
        return
    }
    // When beginVersionCheck returns null, no coroutine is launched and finishVersionCheck is
    // never called.
    shellCoordinator.beginVersionCheck()?.also { versionCheckId ->
        scope.launch {
            var message: String? = null
            var failed = false
            try {
                when (val result = dependencies.workspace.settings.settingsService.checkVersion()) {
                    is AppResult.Success -> {
                        val versionInfo = result.data
                        // A versionCode of zero or less skips reconciliation. It reports the same
                        // invalid-or-stale failure as a rejected reconciliation. An accepted newer
                        // version leaves the message null, because the published update is shown
                        // instead.
                        if (versionInfo.versionCode > 0 && applyVersionCheckResult(shellCoordinator, commandCoordinator, versionCheckId, versionInfo)) {
                            if (versionInfo.updateAvailability == AppVersionUpdateAvailability.UpToDate) {
                                message = "当前已是最新版本。"
                            }
                        } else {
                            message = "版本信息无效或已过期，请稍后重试。"
                            failed = true
                        }
                    }

                    is AppResult.Error -> {
                        // A server error result and a thrown exception both end with the same
                        // network failure message.
                        message = "暂时无法检查更新，请检查网络后重试。"
                        failed = true
                    }
                }
            } catch (error: Exception) {
                // Cancellation is rethrown so the scope's cancellation spreads. The finally block
                // below still runs in that case.
                rethrowIfCancellation(error)
                message = "暂时无法检查更新，请检查网络后重试。"
                failed = true
            } finally {
                // Runs on every path: success, invalid info, error result, exception or
                // cancellation. The check started by beginVersionCheck is therefore always
                // finished with its own id.
                shellCoordinator.finishVersionCheck(
                    versionCheckId = versionCheckId,
                    message = message,
                    failed = failed,
                )
            }
        }
    }
}

/**
 * Ctrl/Cmd+K and Escape: closes search when open, otherwise opens it unless the login dialog (or
 * its fade-out) or another blocking overlay is showing.
 */
internal fun toggleSearchOverlay(
    shellCoordinator: AppShellCoordinator,
    loginDialogHostState: LoginDialogHostState,
    appOverlayState: AppOverlayState,
    retainLoginOverlayState: MutableState<Boolean>,
): Boolean {
    // Passes the current value of retainLoginOverlayState, which MainShell's login visibility
    // effect keeps true for 110 ms after the dialog hides.
    return shellCoordinator.toggleSearchOverlay(
        additionalBlockingOverlay = loginDialogHostState.visible || retainLoginOverlayState.value || appOverlayState.hasBlockingOverlay,
    )
}

/*
 * Picks what fills the app's main content area and passes the caller's dependencies and callbacks
 * down to the chosen screen. An open workbench session always wins over the selected navigation
 * section. The image editor gets its own host screen, and any other feature goes to the generic
 * image workbench. Without a session, the Home, Records or Settings screen is drawn from
 * `selectedSection`. All state is hoisted to the caller, and the one-shot requests (pending
 * settings menu, pending marketing tab) come back through their consumed callbacks.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset

import com.ixlatia.txgj.pc.appshell.MainWorkspaceDependencies
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.core.feature.FeatureCatalog
import com.ixlatia.txgj.pc.feature.editor.EditorHostScreen
import com.ixlatia.txgj.pc.feature.home.HomeScreen
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchCompletionInfo
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchScreen
import com.ixlatia.txgj.pc.feature.mine.MineMarketingTab
import com.ixlatia.txgj.pc.feature.mine.MineScreen
import com.ixlatia.txgj.pc.feature.records.RecordsScreen
import com.ixlatia.txgj.pc.feature.settings.SettingsMenu
import com.ixlatia.txgj.pc.feature.settings.SettingsScreen
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.io.File

/**
 * Stateless router: it remembers nothing itself, so every selection, list scroll and pending
 * request must be owned and updated by the caller through the matching callback.
 */
@Composable
internal fun MainWorkspace(
    selectedSection: AppSection,
    dependencies: MainWorkspaceDependencies,
    workbenchSession: ImageWorkbenchSession?,
    isDarkTheme: Boolean,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    showFavoriteFeatures: Boolean,
    onShowFavoriteFeaturesChange: (Boolean) -> Unit,
    favoriteOwnerUserId: Long?,
    favoriteFeatureCodes: List<String>,
    onFavoriteFeatureCodesChange: (List<String>) -> Unit,
    onRequestImageSource: (AppFeature, Offset) -> Unit,
    onSelectImages: (AppFeature) -> Unit,
    onReplaceImages: (AppFeature) -> Unit,
    onSelectFolder: (AppFeature) -> Unit,
    onOpenRecordDetail: (Long) -> Unit,
    onReturnHome: () -> Unit,
    onSaveCompleted: (Long, ImageWorkbenchCompletionInfo) -> Unit,
    onOpenScorePurchase: () -> Unit,
    onOpenMemberPurchase: () -> Unit,
    onWorkbenchSourceFilesChange: (List<File>) -> Unit,
    onWorkbenchBusyChange: (Boolean) -> Unit,
    onEditorExitGuardChange: (((() -> Unit) -> Unit)?) -> Unit,
    selectedRecordId: Long?,
    onSelectedRecordIdChange: (Long?) -> Unit,
    pendingMineMarketingTab: MineMarketingTab?,
    accountOverviewRequest: Int,
    onPendingMineMarketingTabConsumed: () -> Unit,
    pendingSettingsMenu: SettingsMenu?,
    onPendingSettingsMenuConsumed: () -> Unit,
    homeListState: LazyListState,
    onOpenCustomerService: () -> Unit,
    versionUpdateContent: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tokens are read here only for `pagePadding`, which the Records and Settings branches apply.
    val tokens = txgjPcTokens()
    // The caller's modifier sizes the outer box, while each branch fills that box with its own
    // fresh `Modifier`.
    Box(modifier.fillMaxSize()) {
        // While a session is non-null, `selectedSection` is ignored, so clearing the session (for
        // example through `onReturnHome`) is what brings a section back.
        if (workbenchSession != null && workbenchSession.feature == AppFeature.IMAGE_EDITOR) {
            // Keying on `sessionId` throws away all state remembered inside the editor when a new
            // session starts, so the editor never carries over state from the previous session.
            key(workbenchSession.sessionId) {
                // `onEditorExitGuardChange` receives a nullable function that itself takes an
                // action, so the editor can hand the caller a handler for that action or clear it
                // with null.
                EditorHostScreen(
                    workbench = dependencies.workbench,
                    records = dependencies.records,
                    sourceFiles = workbenchSession.sourceFiles,
                    isDarkTheme = isDarkTheme,
                    onBack = onReturnHome,
                    onBusyChange = onWorkbenchBusyChange,
                    onExitGuardChanged = onEditorExitGuardChange,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else if (workbenchSession != null) {
            // This branch has no `key`. The session id is passed as a parameter instead, and the
            // wrapping lambdas capture the current session so that the feature and id it reports
            // always match the session being shown.
            ImageWorkbenchScreen(
                feature = workbenchSession.feature,
                sourceFiles = workbenchSession.sourceFiles,
                sessionId = workbenchSession.sessionId,
                executionService = dependencies.workbench.executionService,
                sessionService = dependencies.workbench.sessionService,
                scoreService = dependencies.workbench.scoreService,
                appPreferences = dependencies.appPreferences,
                onSelectImages = { onSelectImages(workbenchSession.feature) },
                onReplaceImages = { onReplaceImages(workbenchSession.feature) },
                onSelectFolder = { onSelectFolder(workbenchSession.feature) },
                onOpenRecordDetail = onOpenRecordDetail,
                onBack = onReturnHome,
                onSaveCompleted = { completion ->
                    onSaveCompleted(workbenchSession.sessionId, completion)
                },
                onSourceFilesChange = onWorkbenchSourceFilesChange,
                onOpenScorePurchase = onOpenScorePurchase,
                onOpenMemberPurchase = onOpenMemberPurchase,
                onBusyChange = onWorkbenchBusyChange,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // This branch is reached only when no session is open, and it shows one screen per
            // section.
            when (selectedSection) {
                // Home is drawn without the page padding that the Records and Settings branches
                // add.
                AppSection.Home -> {
                    // Keying on the favorites owner resets HomeScreen's remembered state whenever
                    // the owner changes, including the change from null to an id. `homeListState`
                    // comes from the caller, so the scroll position survives that reset.
                    key(favoriteOwnerUserId) {
                        // `favoritesReady` is false while no owner id is known, even if
                        // `favoriteFeatureCodes` is non-empty.
                        HomeScreen(
                            localFeatures = FeatureCatalog.localFeatures,
                            aiFeatures = FeatureCatalog.homeAiFeatures,
                            showFavoriteFeatures = showFavoriteFeatures,
                            favoritesReady = favoriteOwnerUserId != null,
                            favoriteFeatureCodes = favoriteFeatureCodes,
                            onFavoriteFeatureCodesChange = onFavoriteFeatureCodesChange,
                            onRequestImageSource = onRequestImageSource,
                            listState = homeListState,
                        )
                    }
                }

                // The Records section gets its services from the records dependency group.
                AppSection.Records -> {
                    // Records and Settings are inset by the theme's page padding inside a
                    // full-size box.
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(tokens.layout.pagePadding),
                    ) {
                        // The selected record id is hoisted so that the selection survives
                        // switching sections or opening a workbench and coming back.
                        RecordsScreen(
                            recordService = dependencies.records.recordService,
                            appPreferences = dependencies.appPreferences,
                            sessionService = dependencies.records.sessionService,
                            cloudImageTaskGateway = dependencies.records.cloudImageTaskGateway,
                            fileTransferGateway = dependencies.records.fileTransferGateway,
                            selectedRecordId = selectedRecordId,
                            onSelectedRecordIdChange = onSelectedRecordIdChange,
                        )
                    }
                }

                // Settings also hosts the account screen, so account and marketing requests are
                // routed here.
                AppSection.Settings -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .padding(tokens.layout.pagePadding),
                    ) {
                        // `pendingSettingsMenu` is passed as a one-shot initial menu, and
                        // SettingsScreen reports back through `onPendingSettingsMenuConsumed` so
                        // the caller can clear it. MineScreen is supplied as a slot, which lets
                        // SettingsScreen decide where it goes through the modifier it passes in.
                        // Its pending marketing tab follows the same consume pattern, and
                        // `accountOverviewRequest` is passed through unchanged.
                        SettingsScreen(
                            sessionService = dependencies.settings.sessionService,
                            settingsService = dependencies.settings.settingsService,
                            appPreferences = dependencies.appPreferences,
                            isDarkTheme = isDarkTheme,
                            themeMode = themeMode,
                            onThemeModeChange = onThemeModeChange,
                            showFavoriteFeatures = showFavoriteFeatures,
                            onShowFavoriteFeaturesChange = onShowFavoriteFeaturesChange,
                            initialMenu = pendingSettingsMenu,
                            onInitialMenuConsumed = onPendingSettingsMenuConsumed,
                            onOpenCustomerService = onOpenCustomerService,
                            versionUpdateContent = versionUpdateContent,
                            accountContent = { accountModifier ->
                                MineScreen(
                                    loginService = dependencies.mine.loginService,
                                    sessionService = dependencies.mine.sessionService,
                                    scoreService = dependencies.mine.scoreService,
                                    paymentOrderService = dependencies.mine.paymentOrderService,
                                    accountCancellationService = dependencies.mine.accountCancellationService,
                                    pendingMarketingTab = pendingMineMarketingTab,
                                    accountOverviewRequest = accountOverviewRequest,
                                    onPendingMarketingTabConsumed = onPendingMineMarketingTabConsumed,
                                    onOpenCustomerService = onOpenCustomerService,
                                    modifier = accountModifier,
                                )
                            },
                        )
                    }
                }
            }
        }
    }
}

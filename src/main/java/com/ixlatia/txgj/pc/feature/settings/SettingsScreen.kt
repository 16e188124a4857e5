/*
 * Renders the settings page as a menu panel above a content area whose section follows the
 * selected menu. It wires theme, favorites, save-location, legal-link, customer-service and
 * feedback actions to the supplied services and callbacks. The selected menu, the feedback draft
 * and the sending flag are local remembered state, while session state is collected from the
 * session service and gates feedback submission. Link actions call the settings service directly,
 * and showResult turns each returned Result into a message on the shared message host. An initial
 * menu request is applied and then reported back as consumed so the caller can clear it.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.session.SessionService
import com.ixlatia.txgj.pc.core.settings.SettingsService
import com.ixlatia.txgj.pc.feature.mine.LocalLoginDialogHost
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.components.AppMessageHostState
import com.ixlatia.txgj.pc.ui.components.AppMessageType
import com.ixlatia.txgj.pc.ui.components.LocalAppMessageHost
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    sessionService: SessionService,
    settingsService: SettingsService,
    appPreferences: AppPreferences,
    isDarkTheme: Boolean,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    showFavoriteFeatures: Boolean,
    onShowFavoriteFeaturesChange: (Boolean) -> Unit,
    initialMenu: SettingsMenu?,
    onInitialMenuConsumed: () -> Unit,
    onOpenCustomerService: () -> Unit,
    versionUpdateContent: @Composable () -> Unit,
    accountContent: @Composable (Modifier) -> Unit
) {
    val t = txgjPcTokens()
    val sessionState by sessionService.observeSession().collectAsState()
    val scope = rememberCoroutineScope()
    val messageHostState = LocalAppMessageHost.current
    val loginDialogHost = LocalLoginDialogHost.current
    // initialMenu only seeds the first composition because remember ignores later values, so the
    // LaunchedEffect below also applies it.
    var selectedMenu by remember { mutableStateOf(initialMenu ?: SettingsMenu.Account) }
    var feedbackContent by remember { mutableStateOf("") }
    var isSendingFeedback by remember { mutableStateOf(false) }

    // Keyed on initialMenu, so a new non-null request from the caller re-selects the menu even
    // while the screen is already shown. After onInitialMenuConsumed the caller can reset the
    // value to null, which restarts this effect without changing anything.
    LaunchedEffect(initialMenu) {
        if (initialMenu != null) {
            selectedMenu = initialMenu
            onInitialMenuConsumed()
        }
    }

    // Takes the Modifier as a parameter so the layout (the weight inside the Column) is decided at
    // the call site below.
    val settingsContent: @Composable (Modifier) -> Unit = { contentModifier ->
        SettingsContent(
            selectedMenu = selectedMenu,
            isDarkTheme = isDarkTheme,
            themeMode = themeMode,
            onThemeModeChange = onThemeModeChange,
            showFavoriteFeatures = showFavoriteFeatures,
            onShowFavoriteFeaturesChange = onShowFavoriteFeaturesChange,
            saveLocationContent = {
                SettingsSaveLocationPreferences(
                    preferences = appPreferences
                )
            },
            accountContent = accountContent,
            isLoggedIn = sessionState.isLoggedIn,
            sessionRestoring = sessionState.isRestoring,
            feedbackText = feedbackContent,
            onFeedbackTextChange = { feedbackContent = it },
            sendingFeedback = isSendingFeedback,
            onOpenUserTerms = {
                showResult(scope, messageHostState, settingsService.openUserTerms())
            },
            onOpenPrivacyPolicy = {
                showResult(scope, messageHostState, settingsService.openPrivacyPolicy())
            },
            onOpenVipAgreement = {
                showResult(scope, messageHostState, settingsService.openVipAgreement())
            },
            onOpenOfficialWebsite = {
                showResult(scope, messageHostState, settingsService.openOfficialWebsite())
            },
            onOpenCustomerService = onOpenCustomerService,
            versionUpdateContent = versionUpdateContent,
            onSendFeedback = {
                when {
                    // The branch order matters: restoring is checked before isLoggedIn, so a user
                    // whose session is still being restored gets a wait warning instead of the
                    // login dialog.
                    sessionState.isRestoring -> scope.launch {
                        messageHostState.showMessage("正在恢复登录状态，请稍后再提交反馈", AppMessageType.Warning)
                    }

                    !sessionState.isLoggedIn -> loginDialogHost.show()
                    // A second press while a send is running is ignored, so this screen starts at
                    // most one sendFeedback call at a time.
                    isSendingFeedback -> Unit
                    else -> {
                        // The trimmed text is captured before launching so later edits don't change what is sent.
                        val content = feedbackContent.trim()
                        // Whitespace-only input trims to empty and gets a warning, not a request.
                        if (content.isEmpty()) {
                            scope.launch {
                                messageHostState.showMessage("请先输入反馈内容", AppMessageType.Warning)
                            }
                        } else {
                            // Set synchronously before launching, so a second click handled before
                            // the coroutine starts already sees the busy flag.
                            isSendingFeedback = true
                            scope.launch {
                                try {
                                    when (val result = settingsService.sendFeedback(content)) {
                                        is AppResult.Success -> {
                                            // The draft is cleared only on success, so after an
                                            // error or exception the text stays in place for a
                                            // retry.
                                            feedbackContent = ""
                                            messageHostState.showMessage("反馈已提交", AppMessageType.Success)
                                        }

                                        is AppResult.Error -> {
                                            messageHostState.showMessage(result.errorMessage(), AppMessageType.Warning)
                                        }
                                    }
                                } catch (exception: Exception) {
                                    // Cancellation, for example when the scope is cancelled as the
                                    // screen leaves composition, is rethrown rather than reported
                                    // as a failure; the finally block still runs.
                                    exception.rethrowIfCancellation()
                                    messageHostState.showMessage(
                                        "反馈提交失败：${exception.localizedMessage ?: "未知错误"}",
                                        AppMessageType.Error
                                    )
                                } finally {
                                    // Runs after success, error, exception and cancellation alike,
                                    // so the sending state never stays stuck on.
                                    isSendingFeedback = false
                                }
                            }
                        }
                    }
                }
            },
            modifier = contentModifier
        )
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(t.layout.pagePadding),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = t.layout.settingsContentMaxWidth)
                .fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(t.layout.sectionGap)
        ) {
            SettingsMenuPanel(
                selectedMenu = selectedMenu,
                onSelectedMenuChange = { selectedMenu = it }
            )

            // weight with fill = false lets the content take at most the height left below the
            // menu without being stretched to fill it.
            settingsContent(Modifier.fillMaxWidth().weight(1f, fill = false))
        }
    }
}

/**
 * The open action has already run by the time this is called, because the caller passes in its
 * Result. Each message is shown from a coroutine launched in the screen's scope, so the click
 * handler returns at once.
 */
private fun showResult(
    scope: CoroutineScope,
    messageHostState: AppMessageHostState,
    result: Result<Unit>
) {
    result.onSuccess {
        scope.launch {
            messageHostState.showMessage("已打开系统浏览器", AppMessageType.Success)
        }
    }
    result.onFailure { throwable ->
        scope.launch {
            // Uses a generic failure text when the throwable carries no message.
            messageHostState.showMessage(throwable.message ?: "打开失败", AppMessageType.Error)
        }
    }
}

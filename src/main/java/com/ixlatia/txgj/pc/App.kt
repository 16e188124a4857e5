/*
 * Root composable for the desktop window. It turns the preference and session flows into state,
 * loads the current user's favorite feature codes and picks light or dark theme, then hands
 * everything to MainShell. Two effects tied to session keys keep validating the session and reload
 * records. AppWindowSurface wraps the content in a rounded, padded, bordered shell only when a
 * decorative shell is requested and the window is not expanded.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.foundation.platform.DesktopStartupTrace
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTheme
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.awt.Window
import kotlinx.coroutines.delay

@Composable
fun App(
    dependencies: AppDependencies,
    parentWindow: Window,
    isWindowExpanded: Boolean,
    useDecorativeShell: Boolean,
    exitRequestToken: Long,
    onConfirmExit: () -> Unit,
    titleBar: @Composable (AppTitleBarState) -> Unit
) {
    val appPreferences = dependencies.appPreferences
    val preferences by appPreferences.observe().collectAsState()
    val session by dependencies.sessionService.observeSession().collectAsState()

    // 会话恢复期间不确定 ownerUserId；收藏按登录用户隔离持久化
    val ownerUserId: Long? = if (session.isRestoring) null else session.ownerUserId
    val favoriteRevision = preferences.favoriteFeatureCodesRevision
    // The stored list is read only when the revision counter or the owner changes, so a new save
    // must bump favoriteFeatureCodesRevision before the UI shows it. A null owner, either while
    // restoring or when logged out, gives an empty list.
    val favoriteCodes = remember(favoriteRevision, ownerUserId) {
        ownerUserId?.let { appPreferences.favoriteFeatureCodesForUser(it) } ?: emptyList()
    }

    val systemDark = isSystemInDarkTheme()
    // The chosen theme mode is combined with the system dark setting, so following the system can
    // still give dark.
    val effectiveDarkTheme = preferences.themeMode.resolveDarkTheme(systemDark)

    // 需要校验的会话：反复刷新当前用户，失败时指数退避（上限 30 秒）
    LaunchedEffect(session.token, session.requiresValidation) {
        if (session.hasToken && session.requiresValidation) {
            // Starts at 2 s and doubles after each failed refresh: 2, 4, 8, 16, then 30 s for
            // every later retry, because 32 s is capped.
            var delayMillis = 2_000L
            // Reads the live flow value rather than the captured session, since this effect
            // restarts only when the token or requiresValidation changes. A restart cancels the
            // pending delay.
            while (dependencies.sessionService.observeSession().value.requiresValidation) {
                dependencies.loginService.refreshCurrentUser()
                // Checking right after the refresh lets a successful refresh stop the loop without
                // waiting through one more delay.
                if (!dependencies.sessionService.observeSession().value.requiresValidation) break
                delay(delayMillis)
                delayMillis = (delayMillis * 2).coerceAtMost(30_000L)
            }
        }
    }

    // ownerUserId 或登录状态变化时重新拉取 records
    LaunchedEffect(session.ownerUserId, session.isLoggedIn) {
        // Also runs on first composition, so records load once at startup and again on every
        // login, logout or account switch.
        dependencies.recordService.refresh()
    }

    TxgjPcTheme(darkTheme = effectiveDarkTheme) {
        AppWindowSurface(isWindowExpanded = isWindowExpanded, useDecorativeShell = useDecorativeShell) {
            MainShell(
                dependencies = dependencies,
                parentWindow = parentWindow,
                isDarkTheme = effectiveDarkTheme,
                themeMode = preferences.themeMode,
                onThemeModeChange = appPreferences::setThemeMode,
                showFavoriteFeatures = preferences.showFavoriteFeatures,
                onShowFavoriteFeaturesChange = appPreferences::setShowFavoriteFeatures,
                favoriteOwnerUserId = ownerUserId,
                favoriteFeatureCodes = favoriteCodes,
                onFavoriteFeatureCodesChange = { codes ->
                    // 落盘前再次校验当前 session 仍然是写入时使用的 ownerUserId：
                    // 避免登出 / 切账号后迟到回调把旧用户的收藏序列化到错误的 key 下
                    val current = dependencies.sessionService.observeSession().value
                    val currentOwner = if (current.isRestoring) null else current.ownerUserId
                    if (ownerUserId != null && currentOwner == ownerUserId) {
                        appPreferences.setFavoriteFeatureCodes(ownerUserId, codes)
                    }
                },
                exitRequestToken = exitRequestToken,
                onConfirmExit = onConfirmExit,
                titleBar = titleBar,
                modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

@Composable
fun AppWindowSurface(
    isWindowExpanded: Boolean,
    useDecorativeShell: Boolean,
    content: @Composable () -> Unit,
) {
    val pcTokens = txgjPcTokens()
    // A maximized or expanded window always drops the rounded corners, padding, border and shadow,
    // even when the decorative shell was asked for.
    val decorativeShell = useDecorativeShell && !isWindowExpanded
    val shape = if (decorativeShell) RoundedCornerShape(pcTokens.layout.shellCornerRadius) else RectangleShape
    val padding = if (decorativeShell) pcTokens.layout.shellPadding else 0.dp
    val border = if (decorativeShell) {
        BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = pcTokens.state.weakBorderAlpha))
    } else {
        null
    }

    // Padding goes on the outer Box, so the Surface, its shape and its shadow sit inset inside the
    // window.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding),
        contentAlignment = Alignment.TopStart,
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clip(shape)
                .drawWithContent {
                    drawContent()
                    // This runs after drawContent on every draw pass, not only the first, so
                    // "window_drawn" is marked on each redraw.
                    DesktopStartupTrace.mark("window_drawn")
                },
            shape = shape,
            color = MaterialTheme.colorScheme.background,
            shadowElevation = if (decorativeShell) pcTokens.layout.shellShadowElevation else 0.dp,
            border = border,
            content = content,
        )
    }
}

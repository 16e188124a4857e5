/*
 * Draws the window shown while the app initializes: a custom title bar with drag, minimize, size
 * and close controls above a body that shows either a retry prompt or a delayed progress message.
 * Theme colours follow the stored theme preference, collected as Compose state so a change
 * recomposes the whole screen. The caller owns initialization and feeds its outcome back through
 * initializationFailed, while onRetry, onMinimize and onClose hand user actions back to it.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope

import com.ixlatia.txgj.editor.ui.EditorWindowActions
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTheme
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import kotlinx.coroutines.delay

@Composable
fun WindowScope.AppInitializationContent(
    appPreferences: AppPreferences,
    isMaximized: Boolean,
    isFullscreen: Boolean,
    useDecorativeShell: Boolean,
    windowActions: EditorWindowActions,
    initializationFailed: Boolean,
    onRetry: () -> Unit,
    onMinimize: () -> Unit,
    onClose: () -> Unit,
) {
    // Collected as state so a changed theme mode in the stored preferences recomposes this screen
    // with the new colours.
    val preferences by appPreferences.observe().collectAsState()
    var showProgress by remember { mutableStateOf(false) }
    // Show the progress indicator only if initialization takes noticeably long
    LaunchedEffect(Unit) {
        // Keyed on Unit, so recompositions do not restart this 250 ms timer; it runs once while
        // the composable stays in the composition.
        delay(250)
        showProgress = true
    }
    // The preference's resolveDarkTheme receives the current system dark setting, so a
    // follow-system choice tracks it.
    TxgjPcTheme(darkTheme = preferences.themeMode.resolveDarkTheme(isSystemInDarkTheme())) {
        val layout = txgjPcTokens().layout
        // The first argument is true whenever the window fills the screen, whether through
        // maximizing or fullscreen.
        AppWindowSurface(
            isMaximized || isFullscreen,
            useDecorativeShell,
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(layout.titleBarHeight)
                        .padding(horizontal = layout.titleBarContentPadding),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f takes all width left after the three fixed buttons, which pushes
                    // them to the right end of the bar.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(layout.titleBarHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Declared once as a lambda so the same title can be placed either bare or
                        // inside the drag area below.
                        val title: @Composable () -> Unit = {
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .padding(horizontal = layout.titleBarContentPadding),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                Text(
                                    text = "图像工具",
                                    style = MaterialTheme.typography.titleSmall,
                                )
                            }
                        }
                        // In fullscreen the title is not wrapped in WindowDraggableArea, so
                        // dragging it cannot move the window. Otherwise the drag area, available
                        // through the WindowScope receiver, moves the window.
                        if (isFullscreen) {
                            title()
                        } else {
                            WindowDraggableArea(modifier = Modifier.fillMaxSize()) {
                                title()
                            }
                        }
                    }
                    TitleBarIconButton(
                        icon = Icons.Outlined.Remove,
                        contentDescription = "最小化",
                        onClick = onMinimize,
                    )
                    // Receives both flags so it can reflect the current size state and act through
                    // the shared window actions.
                    TitleBarWindowSizeButton(
                        isMaximized = isMaximized,
                        isFullscreen = isFullscreen,
                        actions = windowActions,
                    )
                    TitleBarIconButton(
                        icon = Icons.Outlined.Close,
                        contentDescription = "关闭",
                        isClose = true,
                        onClick = onClose,
                    )
                }

                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // Weight 1f gives the body all height left below the title bar and divider, and
                // the message is centred in that space.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentAlignment = Alignment.Center,
                ) {
                    // The failure branch is checked first, so a failure replaces the progress view
                    // even after it has appeared. With no else branch, the body stays empty during
                    // the first 250 ms unless initialization has already failed.
                    when {
                        initializationFailed -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                text = "未能完成本地初始化，请重试。",
                                color = MaterialTheme.colorScheme.onSurface,
                            )
                            // showProgress is never reset here, so once the delay has passed,
                            // clearing initializationFailed after a retry shows the progress view
                            // immediately.
                            Button(onClick = onRetry) {
                                Text("重试")
                            }
                        }

                        showProgress -> Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp),
                        ) {
                            Text(
                                text = "正在准备工作台…",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // This indicator has no progress value, so it shows that work is
                            // ongoing rather than how far it has got.
                            LinearProgressIndicator(
                                modifier = Modifier.width(240.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

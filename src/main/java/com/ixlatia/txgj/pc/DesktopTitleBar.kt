/*
 * Draws a custom window title bar for Compose Desktop, holding the brand or feature name, support,
 * search, theme, account, update and window controls. A width budget computed from layout tokens
 * decides whether search sits centered as a wide button and whether the support label fits.
 * Dragging takes one of three paths: a maximized window, or one whose drag has already restored
 * it, uses a pointer layer that restores the window and then moves it with the cursor; a normal
 * window uses WindowDraggableArea; a fullscreen window has no drag surface. The restore gesture
 * reads the cursor's screen position through AWT MouseInfo and hands window coordinates to the
 * caller's move callback, while the window size button picks fullscreen or maximize as its primary
 * action by platform.
 */
package com.ixlatia.txgj.pc

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import java.awt.MouseInfo
import kotlin.math.roundToInt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.window.WindowDraggableArea
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.CloseFullscreen
import androidx.compose.material.icons.outlined.CropSquare
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.FullscreenExit
import androidx.compose.material.icons.outlined.Fullscreen
import androidx.compose.material.icons.outlined.LightMode
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.Update
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowScope
import org.jetbrains.compose.resources.painterResource
import renvirex.apps.pc.generated.resources.Res
import renvirex.apps.pc.generated.resources.txgj_logo
import com.ixlatia.txgj.editor.ui.EditorWindowActions
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.ui.feature.presentation
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Restores a maximized window when the title bar is dragged.
 */
private fun Modifier.restoreMaximizedWindowOnDrag(
    restoredWindowWidth: () -> Int,
    onRestore: () -> Unit,
    onMoveWindow: (screenX: Int, screenY: Int) -> Unit,
): Modifier = pointerInput(Unit) {
    // Each gesture restores the window at most once.
    awaitEachGesture {
        // restoredWindowWidth is passed as a lambda, so the width is read only after onRestore has
        // run, not when the press starts.
        restoreMaximizedWindowOnDragGesture(onRestore, restoredWindowWidth, onMoveWindow)
    }
}

// Restores a maximized window once the pointer has been dragged far enough, then keeps the
// window under the pointer at the same relative grab position.
private suspend fun AwaitPointerEventScope.restoreMaximizedWindowOnDragGesture(
    onRestore: () -> Unit,
    restoredWindowWidth: () -> Int,
    onMoveWindow: (Int, Int) -> Unit
) {
    // requireUnconsumed = false lets the gesture start even when another handler on the bar has
    // already consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startPosition = down.position
    // Stores where along the bar the press landed, as a fraction of its width, clamped so the
    // pointer ends up at least 12% in from either edge of the restored window; e.g. a press at x =
    // 50 on a 1000 px bar gives 0.05, which is raised to 0.12.
    val grabXRatio = (startPosition.x / size.width).coerceIn(0.12f, 0.88f)
    // Divides the pixel offset by density and clamps it to the bar height in the same units; e.g.
    // y = 40 px at density 2 gives 20, which is later subtracted from the cursor's screen y.
    val grabYPx = (startPosition.y / density).roundToInt().coerceIn(0, (size.height / density).roundToInt())
    var didRestore = false
    var restoredGrabXPx = 0

    // The loop ends only when the pointer that pressed is released or drops out of the events.
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id } ?: return
        if (!change.pressed) return

        // A null pointer info skips this event without ending the gesture.
        val currentScreenPosition = MouseInfo.getPointerInfo()?.location ?: continue

        if (!didRestore) {
            // Until the pointer has moved 6 px from the press point nothing happens, so a plain
            // click on a maximized bar does not restore the window.
            val movedDistance = (change.position - startPosition).getDistance()
            if (movedDistance < 6f) {
                continue
            }
            // onRestore runs before restoredWindowWidth is read, so the grab offset is based on
            // the restored width rather than the maximized one.
            onRestore()
            // coerceAtLeast(1) keeps a zero width from zeroing the offset; e.g. a width of 1200
            // with a ratio of 0.5 gives an offset of 600.
            restoredGrabXPx = (restoredWindowWidth().coerceAtLeast(1) * grabXRatio).roundToInt()
            didRestore = true
        }

        // Puts the window's top-left corner so the cursor stays at the grab point; e.g. a cursor
        // at screen x 900 with an offset of 600 moves the window to x 300.
        onMoveWindow(
            currentScreenPosition.x - restoredGrabXPx,
            currentScreenPosition.y - grabYPx
        )
        // Consuming the change marks each move as handled for pointer handlers that run later.
        change.consume()
    }
}

/**
 * Sizes its content inside BoxWithConstraints, so maxWidth drives the layout choices below. The
 * window flags and state come from the caller, which performs minimize, close, restore and move
 * through the callbacks passed in.
 */
@Composable
fun WindowScope.IntegratedTitleBar(
    isMaximized: Boolean,
    isFullscreen: Boolean,
    state: AppTitleBarState,
    onMinimize: () -> Unit,
    windowActions: EditorWindowActions,
    onRestoreFromMaximizedDrag: () -> Unit,
    onMoveWindowDuringTitleBarDrag: (screenX: Int, screenY: Int) -> Unit,
    onClose: () -> Unit,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme

    BoxWithConstraints(Modifier
            .fillMaxWidth()
            .height(tokens.layout.titleBarHeight)
            .background(colorScheme.surface),
    ) {
        // A maximized window, and a drag that began while maximized, drags through the restore
        // handler above instead of
        // WindowDraggableArea. A fullscreen window gets no drag surface at all. The drag layer is
        // placed before the Row, so the buttons drawn over it receive their own clicks.
        var isRestoreDragActive by remember { mutableStateOf(false) }
        // isRestoreDragActive keeps this layer in place after onRestore has cleared isMaximized,
        // so the same gesture goes on moving the window instead of switching to
        // WindowDraggableArea partway through.
        if (isMaximized || isRestoreDragActive) {
            Spacer(Modifier.matchParentSize()
                .pointerInput(Unit) {
                    // The first handler waits until every pointer is up and then clears the flag,
                    // so the layer goes away only once the restoring gesture has fully ended.
                    awaitEachGesture {
                        awaitFirstDown(requireUnconsumed = false)
                        do {
                            val event = awaitPointerEvent()
                        } while (event.changes.any { it.pressed })
                        isRestoreDragActive = false
                    }
                }
                .restoreMaximizedWindowOnDrag(
                    restoredWindowWidth = { window.width },
                    onRestore = {
                        isRestoreDragActive = true
                        onRestoreFromMaximizedDrag()
                    },
                    onMoveWindow = onMoveWindowDuringTitleBarDrag,
                ),
            )        } else if (!isFullscreen) {
            // An empty WindowDraggableArea covering the bar gives a normal window native dragging
            // wherever no button sits on top.
            WindowDraggableArea(Modifier.matchParentSize()) {}
        }



        val editingFeature = state.editingFeature
        // Estimates the width of the account area: one control for the restoring spinner, the
        // leading width for the score, or two controls for the labeled login button.
        val leadingActionsWidth = when {
            state.session.isRestoring -> tokens.layout.titleBarControlSize
            state.session.isLoggedIn -> tokens.layout.titleBarLeadingWidth
            else -> tokens.layout.titleBarControlSize * 2
        }
        // The update button takes no room while Idle and two controls' width in every other state,
        // because it is shown with its label.
        val updateActionsWidth = when (state.updateState) {
            AppUpdateTitleBarState.Idle -> 0.dp
            AppUpdateTitleBarState.Ready,
            AppUpdateTitleBarState.Working,
            AppUpdateTitleBarState.Downloaded,
            -> tokens.layout.titleBarControlSize * 2
        }
        // Width reserved for one side of the bar; e.g. with a 32 dp control, 96 dp leading width,
        // 8 dp padding and 4 dp gap, a logged-in user with an update ready needs 96 + 64 + 128 +
        // 16 + 28 = 332 dp.
        val trailingActionsWidth = leadingActionsWidth +
            updateActionsWidth +
            tokens.layout.titleBarControlSize * 4 +
            tokens.layout.titleBarContentPadding * 2 +
            tokens.layout.titleBarActionGap * 7
        // Both sides reserve the same width, the larger of this estimate and twice the leading
        // width, so a centered search button stays at the true middle.
        val sideActionsWidth = maxOf(tokens.layout.titleBarLeadingWidth * 2, trailingActionsWidth)
        // E.g. maxWidth 1200 with sides of 332 leaves 1200 - 664 - 16 - 8 = 512 dp, and search is
        // centered only if titleBarSearchWidth is at most that.
        val availableSearchWidth = maxWidth -
            sideActionsWidth * 2 -
            tokens.layout.titleBarContentPadding * 2 -
            tokens.layout.titleBarActionGap * 2
        // While a feature is being edited, search is never shown, centered or not.
        val canCenterSearch = editingFeature == null &&
            availableSearchWidth >= tokens.layout.titleBarSearchWidth
        // The support label appears only when both sides and the search width fit; e.g. sides of
        // 332 and a 240 dp search need maxWidth of at least 904 dp.
        val canShowSupportLabel = maxWidth >= sideActionsWidth * 2 +
            tokens.layout.titleBarSearchWidth

        // Lowering the minimum interactive size to the control size stops Material buttons in the
        // bar from being padded up to the larger default touch target.
        CompositionLocalProvider(
            LocalMinimumInteractiveComponentSize provides tokens.layout.titleBarControlSize,
        ) {
            Row(Modifier.fillMaxSize().padding(horizontal = tokens.layout.titleBarContentPadding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.titleBarActionGap),
            ) {
                // The back button shows only while a feature is being edited; if onBack is null,
                // clicking it does nothing.
                if (editingFeature != null) {
                    TitleBarLabeledButton(Icons.AutoMirrored.Outlined.ArrowBack,
                        state.backText,
                        { state.onBack?.invoke() },
                    )
                }

                // This group takes the leftover width, using the brand gap on the home bar and the
                // content padding while editing.
                Row(Modifier.weight(1f).padding(end = tokens.layout.titleBarContentPadding),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.titleBarBrandActionGap
                        .takeIf { editingFeature == null }
                        ?: tokens.layout.titleBarContentPadding),
                ) {
                    if (editingFeature == null) {
                        // weight(1f, fill = false) lets the title shrink and ellipsize rather than
                        // push the support button off the bar, and the merged semantics make
                        // screen readers treat logo and title as one node.
                        Row(Modifier.weight(1f, fill = false)
                                .padding(start = tokens.layout.titleBarBrandInset)
                                .semantics(mergeDescendants = true) {},
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(tokens.layout.titleBarBrandGap),
                        ) {
                            // The logo has no content description because the title beside it
                            // gives the name.
                            Image(painter = painterResource(Res.drawable.txgj_logo),
                                contentDescription = null,
                                modifier = Modifier.size(tokens.layout.titleBarBrandIconSize),
                            )
                            Text(text = state.title,
                                color = colorScheme.onSurface,
                                style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.Medium),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                            )
                        }
                    } else {
                        Text(text = editingFeature.presentation.displayName,
                            modifier = Modifier.weight(1f, fill = false),
                            color = colorScheme.onSurface,
                            style = MaterialTheme.typography.titleSmall,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }

                    // When the bar is too narrow for the label, the support button shows only its
                    // icon.
                    TitleBarLabeledButton(Icons.Outlined.SupportAgent,
                        "联系客服",
                        state.onContactSupport,
                        showLabel = canShowSupportLabel,
                    )
                }
                if (editingFeature == null) {
                    // Search is the wide centered button when it fits, otherwise a single icon
                    // button with the same callback.
                    if (canCenterSearch) {
                        TitleBarSearchButton(state.onRequestSearch,
                            Modifier.width(tokens.layout.titleBarSearchWidth),
                        )
                    } else {
                        TitleBarIconButton(Icons.Outlined.Search, "搜索功能、记录和设置", onClick = state.onRequestSearch)
                    }
                }
                // When search is centered, this group and the left group each get weight 1, so the
                // search button sits between two equal spaces; the items are pushed to the end.
                Row(if (canCenterSearch) Modifier.weight(1f) else Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(tokens.layout.titleBarActionGap, Alignment.End),
                ) {
                    // The icon and description name the theme a click switches to, not the current
                    // one.
                    TitleBarLabeledButton(if (state.isDarkTheme) Icons.Outlined.LightMode else Icons.Outlined.DarkMode,
                        if (state.isDarkTheme) "切换为浅色主题" else "切换为深色主题",
                        state.onToggleTheme,
                        showLabel = false,
                        iconSize = 18.dp,
                    )
                    TitleBarAccountActions(state)
                    // The update button's label follows the state: Downloaded, Working, and the
                    // Ready label for the rest.
                    if (state.updateState != AppUpdateTitleBarState.Idle) {
                        TitleBarLabeledButton(Icons.Outlined.Update,
                            when (state.updateState) {
                                AppUpdateTitleBarState.Downloaded -> "重启生效"
                                AppUpdateTitleBarState.Working -> "更新中"
                                else -> "更新"
                            },
                            state.onUpdateClick,
                            showLabel = true,
                        )
                    }
                    // The divider separates the app actions from the minimize, size and close
                    // controls.
                    VerticalDivider(modifier = Modifier
                            .padding(horizontal = tokens.layout.titleBarContentPadding)
                            .height(tokens.layout.titleBarControlIconSize),
                        color = colorScheme.outlineVariant,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        TitleBarIconButton(Icons.Outlined.Remove, "最小化", onClick = onMinimize)
                        TitleBarWindowSizeButton(isMaximized, isFullscreen, windowActions)
                        TitleBarIconButton(icon = Icons.Outlined.Close,
                            contentDescription = "关闭",
                            isClose = true,
                            onClick = onClose,
                        )
                    }
                }
            }
        }
        // The bottom divider is drawn after the Row, so it lies over the full width of the bar.
        HorizontalDivider(modifier = Modifier.align(Alignment.BottomCenter),
            color = colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha),
        )
    }
}

/**
 * On macOS, or while fullscreen, the primary click toggles fullscreen; elsewhere it toggles
 * maximize. A right-click, Shift+F10 or the accessibility action opens a menu offering both, each
 * enabled by its flag in actions.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TitleBarWindowSizeButton(isMaximized: Boolean,
    isFullscreen: Boolean,
    actions: EditorWindowActions,
) {
    var menuExpanded by remember { mutableStateOf(false) }
    val platform = DesktopPlatform.current
    // E.g. on Windows and not fullscreen this is false, so the label, enabled flag and click all
    // follow the maximize action.
    val useFullscreenAsPrimary = isFullscreen || platform == DesktopPlatform.MacOs
    val primaryLabel = when {
        useFullscreenAsPrimary -> actions.fullscreenLabel
        else -> actions.maximizeLabel
    }
    val primaryEnabled = if (useFullscreenAsPrimary) {
        actions.canToggleFullscreen
    } else {
        actions.canToggleMaximize
    }

    // Any change to maximized or fullscreen closes the menu, so it does not stay open after the
    // window has changed size.
    LaunchedEffect(isMaximized, isFullscreen) {
        menuExpanded = false
    }

    Box(contentAlignment = Alignment.TopStart) {
        TitleBarIconButton(
            icon = when {
                isFullscreen -> Icons.Outlined.FullscreenExit
                useFullscreenAsPrimary -> Icons.Outlined.Fullscreen
                isMaximized -> Icons.Outlined.CloseFullscreen
                else -> Icons.Outlined.CropSquare
            },
            contentDescription = primaryLabel + (if (useFullscreenAsPrimary) {
                "（${actions.fullscreenShortcut}）"
            } else {
                ""
            }) + "；右键查看窗口选项",
            enabled = primaryEnabled,
            onClick = if (useFullscreenAsPrimary) {
                actions.onToggleFullscreen
            } else {
                actions.onToggleMaximize
            },
            modifier = Modifier
                .onPointerEvent(PointerEventType.Press) { event ->
                    if (event.buttons.isSecondaryPressed) {
                        menuExpanded = true
                        event.changes.forEach { change -> change.consume() }
                    }
                }
                .onPreviewKeyEvent { event ->
                    if (event.key == Key.F10 && event.isShiftPressed) {
                        if (event.type == KeyEventType.KeyDown) {
                            menuExpanded = true
                        }
                        true
                    } else {
                        false
                    }
                }
                .semantics(mergeDescendants = false) {
                    // Returning true tells the accessibility service the action was handled.
                    customActions = listOf(
                        CustomAccessibilityAction("窗口选项") {
                            menuExpanded = true
                            true
                        }
                    )
                },
        )

        // Each item closes the menu before running its action, and a disabled item cannot be
        // chosen.
        DropdownMenu(
            expanded = menuExpanded,
            onDismissRequest = { menuExpanded = false },
        ) {
            DropdownMenuItem(
                text = { Text(actions.maximizeLabel) },
                enabled = actions.canToggleMaximize,
                onClick = {
                    menuExpanded = false
                    actions.onToggleMaximize()
                },
            )
            DropdownMenuItem(
                text = { Text(actions.fullscreenLabel) },
                enabled = actions.canToggleFullscreen,
                trailingIcon = {
                    Text(
                        actions.fullscreenShortcut,
                        style = MaterialTheme.typography.labelSmall,
                    )
                },
                onClick = {
                    menuExpanded = false
                    actions.onToggleFullscreen()
                },
            )
        }
    }
}

/**
 * The container uses the background color with no elevation, so the button reads as a field set
 * into the bar; its icon and label are centered together.
 */
@Composable
private fun TitleBarSearchButton(onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()

    FilledTonalButton(onClick = onClick,
        modifier = modifier.height(tokens.layout.titleBarSearchHeight),
        shape = MaterialTheme.shapes.small,
        colors = ButtonDefaults.filledTonalButtonColors(containerColor = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        elevation = null,
        contentPadding = PaddingValues(horizontal = tokens.layout.titleBarContentPadding),
    ) {
        Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.titleBarSearchIconGap,
                Alignment.CenterHorizontally,
            ),
        ) {
            Icon(imageVector = Icons.Outlined.Search,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
            )
            Text(text = "搜索功能",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

/**
 * Restoring is checked before logged in, so the spinner wins while both flags are set. The score
 * is a plain tooltip-labeled box while a feature is edited, and a button that opens the score
 * screen on the home bar.
 */
@Composable
private fun TitleBarAccountActions(state: AppTitleBarState) {
    val tokens = txgjPcTokens()

    when {
        state.session.isRestoring -> Box(Modifier.size(tokens.layout.titleBarControlSize),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(modifier = Modifier.size(tokens.layout.resourceManagerNavigationIconSize)
                    .semantics { contentDescription = "正在恢复登录状态" },
                strokeWidth = tokens.layout.editorActiveCropFrameStrokeWidth,
            )
        }

        state.session.isLoggedIn -> {
            // The score text is built once here and shared by both branches, so the two states
            // look the same.
            val scoreContent: @Composable () -> Unit = {
                Text(text = "${state.wallet.score} 积分",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            if (state.editingFeature != null) {
                TitleBarTooltip("当前积分") {
                    Box(Modifier
                            .height(tokens.layout.titleBarControlSize)
                            .widthIn(max = tokens.layout.titleBarLeadingWidth)
                            .padding(horizontal = tokens.layout.titleBarContentPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        scoreContent()
                    }
                }
            } else {
                TitleBarTooltip("账号与权益") {
                    TextButton(onClick = state.onOpenScore,
                        modifier = Modifier
                            .height(tokens.layout.titleBarControlSize)
                            .widthIn(max = tokens.layout.titleBarLeadingWidth),
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        ),
                        contentPadding = PaddingValues(horizontal = tokens.layout.titleBarContentPadding,
                            vertical = 0.dp,
                        ),
                    ) {
                        scoreContent()
                    }
                }
            }
        }

        else -> TitleBarLabeledButton(Icons.Outlined.Person,
            "登录",
            state.onLogin,
            iconSize = tokens.layout.resourceManagerNavigationIconSize,
        )
    }
}

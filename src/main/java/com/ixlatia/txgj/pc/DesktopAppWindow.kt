/*
 * Builds the single undecorated desktop window, showing the initialization screen until
 * dependencies exist and the main App afterwards. It keeps placement, fullscreen and the last
 * floating size in line with saved preferences. Every exit path goes through
 * requestApplicationExit. During initialization that exits at once; otherwise it bumps a counter
 * the main UI watches. Fullscreen requests from keys or window actions only bump a version
 * counter, and an effect keyed on that counter does the switch while a progress flag drops
 * overlapping requests. A resize listener records the floating size, which persistWindowState
 * writes when the window is disposed or exit is confirmed.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import org.jetbrains.compose.resources.painterResource

import com.ixlatia.txgj.editor.ui.EditorWindowActions
import com.ixlatia.txgj.editor.ui.LocalEditorWindow
import com.ixlatia.txgj.editor.ui.LocalEditorWindowActions
import com.ixlatia.txgj.pc.appshell.AppDependencies
import com.ixlatia.txgj.pc.foundation.config.DesktopLaunchMode
import com.ixlatia.txgj.pc.foundation.platform.DesktopPlatform
import com.ixlatia.txgj.pc.foundation.preferences.AppPreferences

import java.awt.Desktop
import java.awt.Dimension
import java.awt.EventQueue
import java.awt.Frame
import java.awt.Rectangle
import java.awt.event.ComponentEvent
import java.awt.event.ComponentListener

import renvirex.apps.pc.generated.resources.Res
import renvirex.apps.pc.generated.resources.txgj_logo

// Windows 上不使用透明窗口。
private val useTransparentWindow = DesktopPlatform.current != DesktopPlatform.Windows

/**
 * 桌面窗口入口：dependencies 为 null 时显示初始化界面，否则显示主界面。
 */
@Composable
fun DesktopAppWindow(
    dependencies: AppDependencies?,
    appPreferences: AppPreferences,
    initializationFailed: Boolean,
    onRetryInitialization: () -> Unit,
    onExitApplication: () -> Unit,
) {
    // Remembered so preferences are read once, not on every recomposition; a null result makes the
    // sizes below fall back to defaults.
    val savedWindowState = remember { appPreferences.loadWindowState() }
    // Preview-mode overrides win over saved values, which win over the defaults. For example, with
    // no preview size and nothing saved, the window opens at 1360 by 820.
    val windowWidth = DesktopLaunchMode.previewWindowWidth ?: savedWindowState?.width ?: 1360
    val windowHeight = DesktopLaunchMode.previewWindowHeight ?: savedWindowState?.height ?: 820
    // Only a maximized flag is saved, so the window never reopens in fullscreen or minimized.
    val initialPlacement = if (savedWindowState?.maximized == true) {
        WindowPlacement.Maximized
    } else {
        WindowPlacement.Floating
    }
    // The position is always centered; persistWindowState does not save a position, so none is
    // restored.
    val windowState = rememberWindowState(
        placement = initialPlacement,
        position = WindowPosition(Alignment.Center),
        width = windowWidth.dp,
        height = windowHeight.dp,
    )
    // Each increment is one exit request, passed to App as exitRequestToken; only a change in
    // value matters, and 0 means no request yet.
    val exitRequestVersion = remember { mutableStateOf(0L) }
    /**
     * 每次递增即请求一次全屏切换。
     */
    val fullscreenToggleVersion = remember { mutableStateOf(0L) }
    /**
     * 记录进入全屏前的窗口形态。
     */
    val placementBeforeFullscreen = remember { mutableStateOf(windowState.placement) }
    /**
     * 全屏切换进行中时忽略新的切换请求。
     */
    val fullscreenTransitionInProgress = remember { mutableStateOf(false) }
    // Wrapped in updated state so the quit handler, installed once, reads the current
    // initialization status rather than the value from first composition.
    val isInitializing = rememberUpdatedState(dependencies == null)

    // Keyed on Unit, so the handler is installed once and removed only when this composable leaves
    // composition.
    DisposableEffect(Unit) {
        // Only macOS with AWT Desktop support gets a quit handler; elsewhere desktop is null and
        // nothing is installed.
        val desktop = if (DesktopPlatform.current == DesktopPlatform.MacOs && Desktop.isDesktopSupported()) {
            Desktop.getDesktop()
        } else {
            null
        }
        // Also used by onDispose, so the handler is cleared only if it was installed.
        val canInstallQuitHandler = desktop?.isSupported(Desktop.Action.APP_QUIT_HANDLER) ?: false
        /**
         * macOS Command+Q 走 AWT quit handler：取消系统退出，改走应用自己的退出流程。
         */
        if (canInstallQuitHandler && desktop != null) {
            // Cancelling the quit stops AWT from ending the process itself. The exit request is
            // then posted to the AWT event queue so the state change runs on the event dispatch
            // thread.
            desktop.setQuitHandler { _, response ->
                response.cancelQuit()
                EventQueue.invokeLater {
                    requestApplicationExit(
                        onExitApplication = onExitApplication,
                        isInitializing = isInitializing,
                        exitRequestVersion = exitRequestVersion,
                    )
                }
            }
        }
        // Passing null removes the handler, so Command+Q no longer calls into this disposed
        // composition.
        onDispose {
            if (canInstallQuitHandler) {
                desktop?.setQuitHandler(null)
            }
        }
    }

    // 全屏快捷键在预览阶段消费，防止切换事件继续传给画布。
    val requestFullscreenFromKeyboard = { event: KeyEvent ->
        val matchesFullscreenShortcut = !event.isAltPressed && !event.isShiftPressed && (
            event.key == Key.F11 && !event.isCtrlPressed && !event.isMetaPressed ||
                DesktopPlatform.current == DesktopPlatform.MacOs &&
                event.key == Key.F && event.isCtrlPressed && event.isMetaPressed
            )
        if (matchesFullscreenShortcut) {
            // 切换进行中仍消费按键，但不再发起新的切换。
            if (event.type == KeyEventType.KeyUp && !fullscreenTransitionInProgress.value) {
                // The toggle fires only on key-up, while key-down also returns true. One press of
                // F11, or Ctrl+Cmd+F on macOS, therefore gives exactly one toggle, and neither
                // event reaches the content.
                fullscreenToggleVersion.value += 1
            }
            true
        } else false
    }
    // Installed as onKeyEvent, so it runs after the content had a chance to consume Escape. It
    // fires only on a bare key-down while the window is already fullscreen.
    val exitFullscreenFromKeyboard = { event: KeyEvent ->
        val isFullscreenEscape = event.type == KeyEventType.KeyDown &&
            event.key == Key.Escape &&
            !event.isCtrlPressed &&
            !event.isMetaPressed &&
            !event.isAltPressed &&
            !event.isShiftPressed &&
            windowState.placement == WindowPlacement.Fullscreen
        if (isFullscreenEscape) {
            // A matched Escape is still consumed during a transition, even though no new toggle is
            // issued.
            if (!fullscreenTransitionInProgress.value) {
                fullscreenToggleVersion.value += 1
            }
            true
        } else false
    }

    // The window is undecorated, so minimize, maximize, move and close come from the callbacks
    // given to the content and title bar below.
    Window(
        onCloseRequest = {
            requestApplicationExit(
                onExitApplication = onExitApplication,
                isInitializing = isInitializing,
                exitRequestVersion = exitRequestVersion,
            )
        },
        state = windowState,
        title = if (DesktopLaunchMode.isUiPreview) "图像工具 PC · 本地游客预览" else "图像工具 PC",
        icon = painterResource(Res.drawable.txgj_logo),
        undecorated = true,
        transparent = useTransparentWindow,
        onPreviewKeyEvent = requestFullscreenFromKeyboard,
        onKeyEvent = exitFullscreenFromKeyboard,
    ) {
        // Snapshots taken when entering fullscreen, used to put the floating window back where and
        // how big it was.
        val boundsBeforeFullscreen = remember { mutableStateOf<Rectangle?>(null) }
        val floatingSizeBeforeFullscreen = remember { mutableStateOf<Dimension?>(null) }
        // Starts from the requested initial size and is then kept current by the resize listener.
        val lastFloatingWindowSize = remember { mutableStateOf(Dimension(windowWidth, windowHeight)) }

        // When a saved state exists and the window is floating, the real AWT size replaces the
        // requested size. This can differ once the platform has applied its limits.
        LaunchedEffect(window, savedWindowState) {
            savedWindowState?.let {
                if (windowState.placement == WindowPlacement.Floating) {
                    lastFloatingWindowSize.value = Dimension(window.width, window.height)
                }
            }
        }
        // Keyed on the version, so each increment restarts this effect once. The initial 0 is
        // skipped so first composition does not toggle. Example: 0 to 1 while Floating saves
        // Floating, bounds and size, then goes Fullscreen; 1 to 2 restores them.
        LaunchedEffect(fullscreenToggleVersion.value) {
            if (fullscreenToggleVersion.value == 0L) return@LaunchedEffect
            // Set before any placement change so resize events fired by the switch are not
            // recorded and new toggle requests are ignored.
            fullscreenTransitionInProgress.value = true
            try {
                if (windowState.placement == WindowPlacement.Fullscreen) {
                    val targetPlacement = placementBeforeFullscreen.value
                    windowState.placement = targetPlacement
                    // Saved bounds and size are reapplied only when returning to Floating;
                    // returning to Maximized only sets the placement.
                    if (targetPlacement == WindowPlacement.Floating) {
                        floatingSizeBeforeFullscreen.value?.let { lastFloatingWindowSize.value = it }
                        boundsBeforeFullscreen.value?.let { window.bounds = it }
                    }
                } else {
                    placementBeforeFullscreen.value = windowState.placement
                    boundsBeforeFullscreen.value = window.bounds
                    floatingSizeBeforeFullscreen.value = lastFloatingWindowSize.value
                    windowState.placement = WindowPlacement.Fullscreen
                }
            } finally {
                // In finally so the flag is cleared even if the switch throws or the effect is
                // cancelled.
                fullscreenTransitionInProgress.value = false
            }
        }
        DisposableEffect(window) {
            val windowListener = object : ComponentListener {
                // Ignores sizes seen during a transition or while maximized or fullscreen, so only
                // true floating sizes become restore targets.
                override fun componentResized(event: ComponentEvent) {
                    // 只记录普通窗口的实际尺寸；切换过程中的尺寸不作为还原目标。
                    if (!fullscreenTransitionInProgress.value &&
                        windowState.placement == WindowPlacement.Floating
                    ) {
                        lastFloatingWindowSize.value = Dimension(window.width, window.height)
                    }
                }

                // Position, show and hide events are not needed; only the size is tracked.
                override fun componentMoved(event: ComponentEvent) = Unit
                override fun componentShown(event: ComponentEvent) = Unit
                override fun componentHidden(event: ComponentEvent) = Unit
            }
            window.addComponentListener(windowListener)
            // The listener is removed before saving, and saving here means closing the window
            // records state even if onConfirmExit never ran.
            onDispose {
                window.removeComponentListener(windowListener)
                persistWindowState(
                    appPreferences = appPreferences,
                    windowState = windowState,
                    lastFloatingWindowSize = lastFloatingWindowSize,
                    placementBeforeFullscreen = placementBeforeFullscreen,
                )
            }
        }
        // Runs again whenever dependencies changes, including the switch from null to ready.
        LaunchedEffect(dependencies) {
            prepareNativeFileDialog(dependencies)
        }
        val isWindowMaximized = windowState.placement == WindowPlacement.Maximized
        val isWindowFullscreen = windowState.placement == WindowPlacement.Fullscreen
        val maximizeActionLabel = when {
            isWindowMaximized -> "还原窗口"
            DesktopPlatform.current == DesktopPlatform.MacOs -> "填满桌面"
            else -> "最大化"
        }
        val fullscreenActionLabel = if (isWindowFullscreen) "退出全屏" else "进入全屏"
        val fullscreenShortcutHint = if (DesktopPlatform.current == DesktopPlatform.MacOs) {
            "⌃⌘F / F11"
        } else {
            "F11"
        }
        // canToggleMaximize and canToggleFullscreen only inform the UI, so both callbacks check
        // the same conditions again before acting.
        val windowActions = EditorWindowActions(
            maximizeLabel = maximizeActionLabel,
            fullscreenLabel = fullscreenActionLabel,
            fullscreenShortcut = fullscreenShortcutHint,
            canToggleMaximize = !fullscreenTransitionInProgress.value && !isWindowFullscreen,
            canToggleFullscreen = !fullscreenTransitionInProgress.value,
            onToggleMaximize = {
                if (!fullscreenTransitionInProgress.value &&
                    windowState.placement != WindowPlacement.Fullscreen
                ) {
                    // Flips between Maximized and Floating; fullscreen is left to the
                    // version-counter path.
                    windowState.placement = if (windowState.placement == WindowPlacement.Maximized) {
                        WindowPlacement.Floating
                    } else {
                        WindowPlacement.Maximized
                    }
                }
            },
            onToggleFullscreen = {
                if (!fullscreenTransitionInProgress.value) {
                    fullscreenToggleVersion.value += 1
                }
            },
        )
        // 向窗口内容提供原生窗口和窗口操作。
        CompositionLocalProvider(
            LocalEditorWindow provides window,
            LocalEditorWindowActions provides windowActions,
        ) {
            // The minimize lambda ORs in ICONIFIED, so other bits of extendedState, such as a
            // maximized bit, are kept.
            if (dependencies == null) {
                AppInitializationContent(
                    appPreferences,
                    isWindowMaximized,
                    isWindowFullscreen,
                    useTransparentWindow,
                    windowActions,
                    initializationFailed,
                    onRetryInitialization,
                    { window.extendedState = window.extendedState or Frame.ICONIFIED },
                    {
                        requestApplicationExit(
                            onExitApplication = onExitApplication,
                            isInitializing = isInitializing,
                            exitRequestVersion = exitRequestVersion,
                        )
                    },
                )
            } else {
                // isWindowExpanded is true for both Maximized and Fullscreen. App reacts to
                // changes of exitRequestToken, and its onConfirmExit saves state before exiting.
                App(
                    dependencies = dependencies,
                    parentWindow = window,
                    isWindowExpanded = windowState.placement != WindowPlacement.Floating,
                    useDecorativeShell = useTransparentWindow,
                    exitRequestToken = exitRequestVersion.value,
                    onConfirmExit = {
                        persistWindowState(
                            appPreferences = appPreferences,
                            windowState = windowState,
                            lastFloatingWindowSize = lastFloatingWindowSize,
                            placementBeforeFullscreen = placementBeforeFullscreen,
                        )
                        onExitApplication()
                    },
                    titleBar = { titleBarState ->
                        IntegratedTitleBar(
                            windowState.placement == WindowPlacement.Maximized,
                            windowState.placement == WindowPlacement.Fullscreen,
                            titleBarState,
                            { window.extendedState = window.extendedState or Frame.ICONIFIED },
                            windowActions,
                            {
                                // 还原为普通窗口时不小于窗口的最小尺寸。
                                val restoreSize = Dimension(
                                    lastFloatingWindowSize.value.width.coerceAtLeast(window.minimumSize.width),
                                    lastFloatingWindowSize.value.height.coerceAtLeast(window.minimumSize.height),
                                )
                                // Compose state and the AWT window are both set so they agree.
                                // NORMAL clears maximized and iconified bits. Example: a last
                                // floating size of 800x500 with a minimum of 1000x600 restores at
                                // 1000x600.
                                windowState.placement = WindowPlacement.Floating
                                windowState.size = DpSize(restoreSize.width.dp, restoreSize.height.dp)
                                window.extendedState = Frame.NORMAL
                                window.size = restoreSize
                            },
                            { x: Int, y: Int ->
                                windowState.position = WindowPosition(x.dp, y.dp)
                                // The title-bar drag sets both the Compose position and the AWT
                                // location so neither reverts the other.
                                window.setLocation(x, y)
                            },
                            {
                                requestApplicationExit(
                                    onExitApplication = onExitApplication,
                                    isInitializing = isInitializing,
                                    exitRequestVersion = exitRequestVersion,
                                )
                            },
                        )
                    },
                )
            }
        }
    }
}

/**
 * 初始化阶段直接退出；初始化完成后递增退出请求计数，交给主界面处理。
 */
internal fun requestApplicationExit(
    onExitApplication: () -> Unit,
    isInitializing: State<Boolean>,
    exitRequestVersion: MutableState<Long>,
) {
    // During initialization no main UI exists to confirm the exit, so the app exits at once;
    // otherwise the bumped counter asks App to handle it.
    if (isInitializing.value) onExitApplication() else exitRequestVersion.value += 1
}

/**
 * Always saves the last floating size, never the maximized or fullscreen size, so a later restore
 * gets a normal window size.
 */
private fun persistWindowState(
    appPreferences: AppPreferences,
    windowState: WindowState,
    // 最近一次普通窗口的尺寸。
    lastFloatingWindowSize: MutableState<Dimension>,
    // 进入全屏前的窗口形态；全屏时据此判断是否保存为最大化。
    placementBeforeFullscreen: MutableState<WindowPlacement>,
) {
    // && binds tighter than ||. Fullscreen entered from Maximized saves maximized = true, while
    // fullscreen entered from Floating saves false, so the next launch opens floating.
    appPreferences.saveWindowState(
        width = lastFloatingWindowSize.value.width,
        height = lastFloatingWindowSize.value.height,
        maximized = windowState.placement == WindowPlacement.Maximized ||
            windowState.placement == WindowPlacement.Fullscreen &&
            placementBeforeFullscreen.value == WindowPlacement.Maximized,
    )
}

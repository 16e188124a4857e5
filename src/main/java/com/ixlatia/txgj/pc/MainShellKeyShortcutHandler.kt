/*
 * Turns raw key events into shell commands and returns whether each one was handled, so the caller
 * can stop handled events from going further. Only key-down events act on anything, so key-up
 * events and unmatched keys fall through to false. The login overlay retention state is passed on
 * to the toggle helper and is not read here.
 */
package com.ixlatia.txgj.pc

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.ixlatia.txgj.pc.appshell.AppShellCoordinator
import com.ixlatia.txgj.pc.appshell.AppShellState
import com.ixlatia.txgj.pc.feature.mine.LoginDialogHostState
import com.ixlatia.txgj.pc.ui.components.AppOverlayState

// Ctrl/Cmd+K toggles the search overlay; Escape closes the login dialog first, then the search overlay.
internal class MainShellKeyShortcutHandler(
    private val loginDialogHostState: LoginDialogHostState,
    private val shellState: AppShellState,
    private val shellCoordinator: AppShellCoordinator,
    private val appOverlayState: AppOverlayState,
    private val retainLoginOverlayState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        return when {
            // Ctrl and Meta both count, so the same K chord works whichever modifier the platform
            // uses; the toggle helper's result becomes the handled flag.
            event.type == KeyEventType.KeyDown &&
                (event.isCtrlPressed || event.isMetaPressed) &&
                event.key == Key.K -> toggleSearchOverlay(
                shellCoordinator,
                loginDialogHostState,
                appOverlayState,
                retainLoginOverlayState
            )
            // This branch is tested before the search branch, so when both the dialog and the
            // overlay are open, one Escape press closes only the dialog and a second press reaches
            // the overlay.
            event.type == KeyEventType.KeyDown &&
                event.key == Key.Escape &&
                loginDialogHostState.visible -> {
                loginDialogHostState.dismiss()
                true
            }
            // Reached only when no login dialog is visible; returning true marks the Escape press
            // as consumed.
            event.type == KeyEventType.KeyDown &&
                event.key == Key.Escape &&
                shellState.searchOverlayVisible -> {
                shellCoordinator.closeSearchOverlay()
                true
            }
            else -> false
        }
    }
}

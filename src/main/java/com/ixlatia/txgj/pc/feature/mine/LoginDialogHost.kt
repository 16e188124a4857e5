/*
 * Shows the login dialog from shared hoisted state and exposes that state through a composition
 * local that throws if no provider is present. The dialog takes its visibility and launch origin
 * from the state and dismisses through it. After the dialog hides, a delayed effect clears the
 * origin.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

import com.ixlatia.txgj.pc.core.session.LoginService

import kotlinx.coroutines.delay

val LocalLoginDialogHost: ProvidableCompositionLocal<LoginDialogHostState> = staticCompositionLocalOf {
    error("LocalLoginDialogHost is not provided")
}

@Composable
fun rememberLoginDialogHostState(): LoginDialogHostState = remember { LoginDialogHostState() }

@Composable
fun LoginDialogHost(
    state: LoginDialogHostState,
    loginService: LoginService,
    modifier: Modifier = Modifier,
) {
    LoginDialog(
        visible = state.visible,
        loginService = loginService,
        launchOrigin = state.launchOrigin,
        onDismiss = state::dismiss,
        modifier = modifier,
    )

    // After dismissal, drop the launch origin after a short delay unless the dialog was reopened meanwhile.
    LaunchedEffect(state.visible) {
        // This runs only on a hide while an origin is set. Any change of visible cancels and
        // restarts this coroutine, so reopening during the wait abandons the pending clear.
        if (!state.visible && state.launchOrigin != null) {
            delay(110)
            if (!state.visible) {
                state.clearLaunchOrigin()
            }
        }
    }
}

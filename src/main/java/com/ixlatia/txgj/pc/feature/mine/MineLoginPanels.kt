/*
 * Shows the login flow inline, centered, capped at the theme's login content width, with success
 * and effect callbacks that do nothing.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.session.LoginService
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun InlineLoginPanel(
    loginService: LoginService,
    actionScope: CoroutineScope,
    modifier: Modifier = Modifier,
) {
    val state = rememberLoginPanelState(loginService, actionScope)
    // Each empty lambda is remembered, so the same instance is passed on every recomposition.
    LoginPanelEffects(state, true, false, remember { {} })
    Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // widthIn caps the width first, then fillMaxWidth fills up to that cap, so narrow windows
        // shrink the content.
        LoginMethodContent(
            state = state,
            onLoginSuccess = remember { {} },
            modifier = Modifier
                .widthIn(max = txgjPcTokens().layout.loginContentWidth)
                .fillMaxWidth(),
        )
    }
}

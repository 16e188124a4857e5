/*
 * Builds the login panel body: an Apple sign-in button on the Mac App Store build only, a tab row
 * for choosing the login method, the section for the chosen method, and the agreement links. All
 * state reads and actions go through LoginPanelState, and the composable keeps no state of its
 * own. It recomposes when loginMethod, appleBusy or phone.submitting change. While an Apple
 * sign-in or a phone submission is running, the Apple button and every tab are disabled, so the
 * method cannot change in the middle of a request.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.ixlatia.txgj.pc.foundation.config.DesktopDistribution
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/** 登录方式 Tab：顶部 Apple（仅 Mac App Store），下方微信 / 手机号。 */
@Composable
internal fun LoginMethodContent(
    state: LoginPanelState,
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The gap between the column's children comes from the theme's dialogEntryGap token.
    val layout = txgjPcTokens().layout
    Column(
        verticalArrangement = Arrangement.spacedBy(layout.dialogEntryGap),
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier,
    ) {
        // On any other distribution there is no Apple button, and the column starts with the tab
        // row.
        if (DesktopDistribution.isMacAppStore) {
            // onLoginSuccess is passed through to signInWithApple, and the label reads 正在登录 while
            // appleBusy is true.
            OutlinedButton(
                onClick = { state.signInWithApple(onLoginSuccess) },
                enabled = !state.appleBusy && !state.phone.submitting,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (state.appleBusy) "正在登录" else "使用 Apple 登录") }
        }
        // The indicator uses the enum ordinal, so it matches the right tab only because the tabs
        // below are emitted in the same entries order.
        PrimaryTabRow(
            selectedTabIndex = state.loginMethod.ordinal,
            modifier = Modifier.fillMaxWidth(),
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.primary,
            divider = {},
        ) {
            // Only WeChat is labelled 微信登录; every other entry, including Phone, is shown as 账号登录.
            MineLoginMethod.entries.forEach { method ->
                val selected = state.loginMethod == method
                val enabled = !state.phone.submitting && !state.appleBusy
                Tab(
                    selected = selected,
                    onClick = { state.switchLoginMethod(method) },
                    enabled = enabled,
                    text = {
                        Text(
                            text = if (method == MineLoginMethod.WeChat) "微信登录" else "账号登录",
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    selectedContentColor = MaterialTheme.colorScheme.onSurface,
                    unselectedContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        when (state.loginMethod) {
            MineLoginMethod.WeChat -> LoginPanelWeChatSection(
                state = state,
                modifier = Modifier.fillMaxWidth(),
            )
            // Only the phone section receives onLoginSuccess here; the WeChat section is given
            // none.
            MineLoginMethod.Phone -> LoginPanelPhoneSection(
                state = state,
                onLoginSuccess = onLoginSuccess,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        // The agreement links show under either method's section and open through
        // state.openAgreementUrl.
        LoginAgreementContent(
            onOpenUserTerms = { state.openAgreementUrl("https://app.example/terms.html") },
            onOpenPrivacyPolicy = { state.openAgreementUrl("https://app.example/privacy.html") },
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

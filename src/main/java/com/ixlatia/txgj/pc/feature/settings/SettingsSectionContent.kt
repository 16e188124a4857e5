/*
 * Renders the body of the settings panel for the selected menu entry. The account entry hands the
 * whole area to a caller-supplied composable. Every other entry is wrapped in a titled
 * SettingsSection and filled with rows separated by dividers. All values arrive as parameters and
 * all changes leave through callbacks, so the caller owns persistence and side effects. The only
 * local state is whether the feedback editor is expanded; its toggle row shows or hides a text
 * field and a send button whose label and enabled state come from the sending, session-restoring
 * and login flags.
 */
package com.ixlatia.txgj.pc.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.foundation.preferences.AppThemeMode
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Holds no state of its own: it chooses rows from selectedMenu and wires each row straight to the
 * matching callback or slot composable.
 */
@Composable
internal fun SettingsContent(
    selectedMenu: SettingsMenu,
    isDarkTheme: Boolean,
    themeMode: AppThemeMode,
    onThemeModeChange: (AppThemeMode) -> Unit,
    showFavoriteFeatures: Boolean,
    onShowFavoriteFeaturesChange: (Boolean) -> Unit,
    saveLocationContent: @Composable () -> Unit,
    isLoggedIn: Boolean,
    sessionRestoring: Boolean,
    accountContent: @Composable (Modifier) -> Unit,
    feedbackText: String,
    onFeedbackTextChange: (String) -> Unit,
    sendingFeedback: Boolean,
    onOpenUserTerms: () -> Unit,
    onOpenPrivacyPolicy: () -> Unit,
    onOpenVipAgreement: () -> Unit,
    onOpenOfficialWebsite: () -> Unit,
    onOpenCustomerService: () -> Unit,
    versionUpdateContent: @Composable () -> Unit,
    onSendFeedback: () -> Unit,
    modifier: Modifier,
) {
    // Returning before SettingsSection means account content gets no section title wrapper and
    // receives the outer modifier directly.
    if (selectedMenu == SettingsMenu.Account) {
        accountContent(modifier)
        return
    }
    SettingsSection(
        contentTitle = selectedMenu.title,
        modifier = modifier,
    ) {
        when (selectedMenu) {
            // This branch is never reached because of the early return above; it only keeps the
            // when covering the Account case.
            SettingsMenu.Account -> Unit
            SettingsMenu.Appearance -> {
                ThemeModeSettingRow(
                    isDarkTheme = isDarkTheme,
                    themeMode = themeMode,
                    onThemeModeChange = onThemeModeChange,
                )
                SectionDivider()
                // Only the checked colours are overridden, so the switch uses the surface colour
                // for its thumb and onSurfaceVariant for its track when on, and defaults
                // otherwise.
                SettingSwitchRow(
                    title = "首页显示收藏",
                    subtitle = "",
                    icon = Icons.Outlined.StarBorder,
                    checked = showFavoriteFeatures,
                    switchColors = SwitchDefaults.colors(
                        checkedThumbColor = MaterialTheme.colorScheme.surface,
                        checkedTrackColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    ),
                    onCheckedChange = onShowFavoriteFeaturesChange,
                )
                SectionDivider()
                // The save-location row is supplied by the caller and always comes last in
                // Appearance.
                saveLocationContent()
            }

            SettingsMenu.Privacy -> {
                SettingActionRow(
                    title = "用户协议",
                    subtitle = "服务条款与使用规则",
                    icon = Icons.AutoMirrored.Outlined.Article,
                    onAction = onOpenUserTerms,
                )
                SectionDivider()
                SettingActionRow(
                    title = "隐私政策",
                    subtitle = "个人信息的收集、使用与保护",
                    icon = Icons.Outlined.Shield,
                    onAction = onOpenPrivacyPolicy,
                )
                SectionDivider()
                SettingActionRow(
                    title = "会员和积分协议",
                    subtitle = "会员权益与服务约定",
                    icon = Icons.Outlined.WorkspacePremium,
                    onAction = onOpenVipAgreement,
                )
            }

            SettingsMenu.About -> {
                // The version row is caller-supplied and placed first, above the link rows.
                versionUpdateContent()
                SectionDivider()
                SettingActionRow(
                    title = "官方网站",
                    subtitle = "",
                    icon = Icons.Outlined.Language,
                    onAction = onOpenOfficialWebsite,
                )
                SectionDivider()
                SettingActionRow(
                    title = "联系客服",
                    subtitle = "咨询账号、支付或使用问题",
                    icon = Icons.Outlined.SupportAgent,
                    onAction = onOpenCustomerService,
                )
                SectionDivider()
                // The login and session flags are passed through only so the editor can gate its
                // send button and choose its label.
                FeedbackEditor(
                    value = feedbackText,
                    onValueChange = onFeedbackTextChange,
                    sending = sendingFeedback,
                    isLoggedIn = isLoggedIn,
                    sessionRestoring = sessionRestoring,
                    onSend = onSendFeedback,
                )
            }
        }
    }
}

/**
 * Collapsible feedback form whose text lives in the caller; only the expanded flag is remembered
 * here.
 */
@Composable
private fun FeedbackEditor(
    value: String,
    onValueChange: (String) -> Unit,
    sending: Boolean,
    isLoggedIn: Boolean,
    sessionRestoring: Boolean,
    onSend: () -> Unit,
) {
    val layout = txgjPcTokens().layout
    // The initial value is read only on first composition, because remember has no keys: a saved
    // draft or a send in progress opens the editor, but later changes to value do not re-expand
    // it.
    var expanded by remember { mutableStateOf(value.isNotBlank() || sending) }
    // Sending forces the editor open even if the user collapsed it. For example, expanded=false
    // and sending=true still shows the field, and the toggle row is disabled meanwhile.
    val showEditor = expanded || sending

    Column(modifier = Modifier.fillMaxWidth()) {
        // The action text and trailing icon follow showEditor rather than expanded, so they always
        // describe what is on screen.
        SettingActionRow(
            title = "问题反馈",
            subtitle = "报告问题或提出建议",
            icon = Icons.Outlined.ChatBubbleOutline,
            actionText = if (showEditor) "收起" else "填写反馈",
            trailingIcon = if (showEditor) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore,
            enabled = !sending,
            onAction = { expanded = !showEditor },
        )
        // Collapsing only hides the field; the text stays in the caller's state and reappears on
        // reopening.
        if (showEditor) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = layout.sectionGap,
                        end = layout.sectionGap,
                        bottom = layout.sectionGap,
                    ),
                verticalArrangement = Arrangement.spacedBy(layout.featureCardVerticalPadding),
            ) {
                // The field is disabled while sending so the text cannot change under a submission
                // in progress.
                OutlinedTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !sending,
                    label = { Text("反馈内容") },
                    placeholder = { Text("请描述遇到的问题或建议") },
                    maxLines = 5,
                    minLines = 3,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    Button(
                        onClick = onSend,
                        enabled = !sending && !sessionRestoring && (!isLoggedIn || value.isNotBlank()),
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.Send,
                            contentDescription = null,
                            modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                        )
                        Spacer(Modifier.width(layout.recordListHeaderVerticalPadding))
                        Text(
                            when {
                                sending -> "提交中"
                                sessionRestoring -> "恢复登录中"
                                isLoggedIn -> "提交反馈"
                                else -> "登录后提交"
                            },
                        )
                    }
                }
            }
        }
    }
}

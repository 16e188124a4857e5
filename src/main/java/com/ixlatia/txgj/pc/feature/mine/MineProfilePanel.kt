/*
 * Renders the account-and-benefits panel: a bordered card with the user header and logout button,
 * then clickable rows for membership, score balance, score history and account security, plus an
 * error strip with retry when wallet sync fails. MineProfilePanel derives one status string from
 * the snapshot and sync flags and shows it in place of both wallet values until a snapshot exists.
 * Every row and the logout and retry buttons are disabled while accountActionInProgress is true.
 * Logout takes two steps: the header button only sets local state that shows AppDialog, and
 * onLogout runs only from that dialog's confirm. AccountSettingsRow is the shared row and maps
 * hover or keyboard focus onto themed colors through its own interaction source.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.GppGood
import androidx.compose.material.icons.outlined.Toll
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.core.score.WalletState
import com.ixlatia.txgj.pc.core.session.SessionState
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.txgjPcSettingsIconColor
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/**
 * All data and actions come in as parameters and callbacks; the only state owned here is whether
 * the logout confirmation is showing.
 */
@Composable
fun MineProfilePanel(
    session: SessionState,
    wallet: WalletState,
    accountActionInProgress: Boolean,
    walletSyncing: Boolean,
    walletSnapshotAvailable: Boolean,
    walletSyncError: String?,
    onLogout: () -> Unit,
    onOpenAccountSecurity: () -> Unit,
    onOpenMemberMarketing: () -> Unit,
    onOpenScoreMarketing: () -> Unit,
    onOpenScoreFlow: () -> Unit,
    onRetryWalletSync: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Remembered, so it survives recomposition; it starts false each time the panel enters
    // composition, so the dialog starts hidden.
    var logoutConfirmVisible by remember { mutableStateOf(false) }
    val layout = txgjPcTokens().layout
    // Shown in place of the wallet values while no wallet snapshot is available.
    val walletStatus = when {
        // Branch order matters: an available snapshot wins even while syncing, so a background
        // refresh keeps showing the last values. With no snapshot, syncing=true gives "加载中…" and
        // syncing=false gives "暂时无法获取".
        walletSnapshotAvailable -> null
        walletSyncing -> "加载中…"
        else -> "暂时无法获取"
    }
    // paneTitle gives accessibility services a name for this whole region.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .semantics { paneTitle = "账号与权益" },
        verticalArrangement = Arrangement.spacedBy(layout.featureCardHorizontalPadding),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = txgjPcWeakBorder(),
        ) {
            Column {

                // The headline falls back to the default user label when there is no current user,
                // no nickname, or only a blank one. The trailing button only raises the
                // confirmation flag and never logs out directly.
                ListItem(
                    leadingContent = {
                        UserAvatar(session = session, modifier = Modifier.size(layout.settingsIconSize))
                    },
                    headlineContent = {
                        Text(
                            text = session.currentUser?.nickname?.takeIf { it.isNotBlank() } ?: "图像工具用户",
                            style = MaterialTheme.typography.titleMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    },
                    trailingContent = {
                        TextButton(
                            onClick = { logoutConfirmVisible = true },
                            enabled = !accountActionInProgress,
                            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                        ) { Text("退出登录") }
                    },
                    colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.surface),
                )
                // Full-width dividers bound the header and the last section; dividers between the
                // wallet rows are inset by the card's horizontal padding.
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant
                        .copy(alpha = txgjPcTokens().state.weakBorderAlpha),
                )

                // When walletStatus is non-null, it replaces the value from vipStatusText, so both
                // wallet rows show the same loading or unavailable text.
                AccountSettingsRow(
                    title = "会员",
                    value = walletStatus ?: wallet.vipStatusText(),
                    icon = Icons.Outlined.WorkspacePremium,
                    actionLabel = "查看权益",
                    enabled = !accountActionInProgress,
                    onClick = onOpenMemberMarketing,
                )
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = layout.featureCardHorizontalPadding),
                    color = MaterialTheme.colorScheme.outlineVariant
                        .copy(alpha = txgjPcTokens().state.weakBorderAlpha),
                )
                // With a snapshot and a score of 120, the row reads "120 积分".
                AccountSettingsRow(
                    title = "积分余额",
                    value = walletStatus ?: "${wallet.score} 积分",
                    icon = Icons.Outlined.Toll,
                    actionLabel = "管理积分",
                    enabled = !accountActionInProgress,
                    onClick = onOpenScoreMarketing,
                )
                // The strip needs both an error and no sync in progress, so it disappears as soon
                // as a retry starts and returns only if that sync fails again.
                if (!walletSyncing && walletSyncError != null) Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = layout.featureCardHorizontalPadding),
                    horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // walletSyncError is smart-cast to non-null by the guard above. With a
                    // snapshot, the stale-data notice is shown whatever the error text is; without
                    // one, a blank error gets the generic message and any other error text is
                    // shown as given.
                    Text(
                        text = when {
                            walletSnapshotAvailable -> "暂时无法更新，当前显示上次同步的信息"
                            walletSyncError.isBlank() -> "会员与积分同步失败，请重试。"
                            else -> walletSyncError
                        },
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The minimum height matches the rows' minimum height, so the retry target is
                    // as tall as a row.
                    TextButton(
                        onClick = onRetryWalletSync,
                        modifier = Modifier.heightIn(min = layout.editorInspectorActionHeight),
                        enabled = !accountActionInProgress,
                    ) { Text("重试") }
                }
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = layout.featureCardHorizontalPadding),
                    color = MaterialTheme.colorScheme.outlineVariant
                        .copy(alpha = txgjPcTokens().state.weakBorderAlpha),
                )
                // A null value leaves only the chevron in the trailing slot.
                AccountSettingsRow(
                    title = "积分明细",
                    value = null,
                    icon = Icons.AutoMirrored.Outlined.ReceiptLong,
                    actionLabel = "查看明细",
                    enabled = !accountActionInProgress,
                    onClick = onOpenScoreFlow,
                )
                HorizontalDivider(
                    color = MaterialTheme.colorScheme.outlineVariant
                        .copy(alpha = txgjPcTokens().state.weakBorderAlpha),
                )
                AccountSettingsRow(
                    title = "账号安全",
                    value = null,
                    icon = Icons.Outlined.GppGood,
                    actionLabel = "管理",
                    enabled = !accountActionInProgress,
                    onClick = onOpenAccountSecurity,
                )
            }
        }
    }

    // The dialog sits outside the Column and is driven only by the flag. Confirm and dismiss both
    // clear the flag, so it closes either way; confirm clears it before calling onLogout.
    AppDialog(
        visible = logoutConfirmVisible,
        title = "退出登录",
        message = "退出后将清除当前登录状态，会员和积分信息需要重新登录后同步。",
        confirmText = "确认退出",
        dismissText = "取消",
        onConfirm = {
            logoutConfirmVisible = false
            onLogout()
        },
        onDismiss = { logoutConfirmVisible = false },
    )
}

/**
 * Draws one settings row whose whole surface is the click target; disabling it both blocks clicks
 * and switches to the disabled color set.
 */
@Composable
private fun AccountSettingsRow(
    title: String,
    value: String?,
    icon: ImageVector,
    actionLabel: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val layout = txgjPcTokens().layout
    // This same source is passed to clickable below, so the hover and focus states collected here
    // are the clickable's own.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Hover and focus are merged into a single highlighted state, so keyboard navigation gets the
    // same highlight as mouse hover.
    val surfaceColors = txgjPcInteractiveSurfaceColors(
        enabled = enabled,
        hovered = isHovered || isFocused,
    )
    // The leading icon is tinted from the settings icon color rather than the surface colors, but
    // it still follows the enabled flag.
    val listItemColors = ListItemDefaults.colors(
        containerColor = surfaceColors.container,
        headlineColor = surfaceColors.content,
        leadingIconColor = txgjPcSettingsIconColor(enabled = enabled),
        supportingColor = surfaceColors.secondaryContent,
        trailingIconColor = surfaceColors.secondaryContent,
    )
    ListItem(
        leadingContent = {
            Icon(imageVector = icon, contentDescription = null, modifier = Modifier.size(layout.settingsIconSize))
        },
        headlineContent = {
            Text(
                title,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The value is capped in width and ellipsized, so a long status cannot push the
                // chevron out of the row.
                if (value != null) {
                    Text(
                        value,
                        modifier = Modifier.widthIn(max = layout.settingsValueMaxWidth),
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The chevron and the leading icon have no content description; the row's click
                // label carries the meaning for assistive technology.
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                    contentDescription = null,
                    modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                    tint = txgjPcSettingsIconColor(enabled = enabled),
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = layout.editorInspectorActionHeight)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                enabled = enabled,
                role = Role.Button,
                onClickLabel = "$title：$actionLabel",
                onClick = onClick,
            ),
        colors = listItemColors,
    )
}

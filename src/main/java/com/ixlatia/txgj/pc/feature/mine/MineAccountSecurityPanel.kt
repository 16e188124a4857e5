/*
 * Shows the account security sub-panel: a header with a back button, a card that explains account
 * cancellation, and a two-step confirmation before cancelling. Two local flags record which dialog
 * is open, and the flow only moves forward: the card button opens the warning, confirming the
 * warning opens the final dialog, and only confirming the final dialog calls onCancelAccount. The
 * caller owns accountActionInProgress, and this panel only reads it to disable and relabel the
 * card button.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.ui.components.AppDialog
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder

/**
 * 账号安全二级面板，承载注销账号入口和二次确认弹窗。
 */
@Composable
fun MineAccountSecurityPanel(
    accountActionInProgress: Boolean,
    onBack: () -> Unit,
    onCancelAccount: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Set true only by the card button and set false by either choice in the warning dialog;
    // remember keeps it across recompositions of this panel.
    var cancelAccountWarningVisible by remember { mutableStateOf(false) }
    // Set true only from the warning dialog's confirm, so the final dialog cannot open without the
    // warning being accepted first.
    var cancelAccountFinalVisible by remember { mutableStateOf(false) }
    // Layout tokens supply every gap, padding and minimum height used below.
    val layout = txgjPcTokens().layout
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(layout.sectionGap),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onBack is passed straight through; heightIn only sets a floor, so larger text can
            // still grow the button.
            TextButton(onClick = onBack, modifier = Modifier.heightIn(min = layout.editorInspectorActionHeight)) {
                // The visible "返回" label already names the action, so the icon has no content
                // description of its own.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(layout.resourceManagerNavigationIconSize),
                )
                Spacer(modifier = Modifier.width(layout.featureCardTitleGap))
                Text("返回")
            }
            // The heading semantics mark the title as a heading for accessibility services without
            // changing how it looks.
            Text(
                text = "账号安全",
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.surface,
            border = txgjPcWeakBorder(),
        ) {
            Column(modifier = Modifier.padding(layout.pagePadding), verticalArrangement = Arrangement.spacedBy(layout.sectionGap)) {
                Text(text = "注销账号", style = MaterialTheme.typography.titleMedium)
                Text(
                    text = "注销后账号将无法恢复，会员、积分、处理记录等账号权益和数据将按服务规则处理，本机当前用户的记录、缓存和收藏也会清理。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // While the caller reports an action in progress, the button is disabled, so a new
                // confirmation flow cannot start.
                OutlinedButton(
                    onClick = { cancelAccountWarningVisible = true },
                    modifier = Modifier.heightIn(min = layout.editorInspectorActionHeight),
                    enabled = !accountActionInProgress,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurfaceVariant),
                    border = txgjPcWeakBorder(),
                ) {
                    Text(if (accountActionInProgress) "正在注销…" else "注销账号")
                }
            }
        }
    }
    // The dialogs sit after the Column rather than inside it. Confirming clears the warning flag
    // before setting the final flag, so the two dialogs are never requested at the same time.
    AppDialog(
        visible = cancelAccountWarningVisible,
        title = "注销账号",
        message = "注销后账号将无法恢复，会员、积分、处理记录等账号权益和数据将按服务规则处理，本机当前用户的记录、缓存和收藏也会清理。",
        confirmText = "继续注销",
        dismissText = "取消",
        onConfirm = {
            cancelAccountWarningVisible = false
            cancelAccountFinalVisible = true
        },
        onDismiss = { cancelAccountWarningVisible = false },
    )
    // The flag is cleared before onCancelAccount runs, so the dialog is already closed when the
    // caller starts the cancellation. Dismissing at either stage calls nothing.
    AppDialog(
        visible = cancelAccountFinalVisible,
        title = "再次确认注销",
        message = "这是不可撤销的操作。确认后将立即注销当前账号，并清除本机保存的登录凭据和当前用户数据。",
        confirmText = "确认永久注销",
        dismissText = "取消",
        onConfirm = {
            cancelAccountFinalVisible = false
            onCancelAccount()
        },
        onDismiss = { cancelAccountFinalVisible = false },
    )
}

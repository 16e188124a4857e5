/*
 * Shows a dialog telling the user their points fall short, and offers two ways forward: buying
 * points or opening a membership. InsufficientScoreDialog builds the message and passes two
 * ScoreDialogOption rows to AppDialog as its body. Each row sends a tap to its own callback, while
 * cancelling calls onDismiss. The dialog is passed visible = true, so callers show or hide it by
 * composing it or leaving it out.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Toll
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
fun InsufficientScoreDialog(
    currentScore: Int?,
    requiredScore: Int?,
    onBuyScore: () -> Unit,
    onBuyMember: () -> Unit,
    onDismiss: () -> Unit
) {
    val colors = MaterialTheme.colorScheme

    // The detailed message with both numbers appears only when both scores are non-null. For
    // example, currentScore 5 with requiredScore null falls back to the generic prompt. No confirm
    // text is given, so the two option rows are the only ways to act besides cancelling.
    AppDialog(
        visible = true,
        title = "积分不足",
        message = if (currentScore != null && requiredScore != null) {
            "当前积分 $currentScore，本次处理需要 $requiredScore 积分"
        } else {
            "当前积分不足，请选择一种方式继续。"
        },
        dismissText = "取消",
        confirmText = null,
        onConfirm = onDismiss,
        onDismiss = onDismiss
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            ScoreDialogOption(
                icon = Icons.Outlined.Toll,
                text = "购买积分",
                onClick = onBuyScore,
                iconColor = colors.primary
            )
            // The membership row uses the secondary color, so its icon looks different from the
            // points row, which uses primary.
            ScoreDialogOption(
                icon = Icons.Outlined.WorkspacePremium,
                text = "开通会员",
                onClick = onBuyMember,
                iconColor = colors.secondary
            )
        }
    }
}

/**
 * Draws a full-width row where the whole Surface takes the tap, not just the icon or label.
 */
@Composable
private fun ScoreDialogOption(
    icon: ImageVector,
    text: String,
    onClick: () -> Unit,
    iconColor: Color
) {
    val colors = MaterialTheme.colorScheme
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = colors.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = iconColor
            )
            // weight(1f) lets the label fill the width left after the 28dp icon, and the start
            // padding keeps a 16dp gap between them.
            Text(
                text = text,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp),
                color = colors.onSurface,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}

/*
 * Draws a centred waiting placeholder while a login session is restored: a small spinner above a
 * title and a secondary message, with Chinese default texts that callers can override. Items are
 * spaced 12dp apart inside 24dp padding.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun AppSessionRestoringState(
    modifier: Modifier = Modifier,
    title: String = "正在恢复登录状态",
    message: String = "正在与服务器确认账号信息；网络异常时会自动重试。",
) {
    Column(
        modifier = modifier
            .semantics {
                // A polite live region lets screen readers announce changes to the title or
                // message without interrupting speech already in progress.
                liveRegion = LiveRegionMode.Polite
            }
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(30.dp),
            strokeWidth = 3.dp,
        )
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // The variant colour and the smaller style keep the message visually below the title.
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/*
 * Shows one row that reports how loading a cloud result is going. While loading it shows a spinner
 * and "getting result…" text. On failure it shows "result loading failed" text and a retry button
 * that calls the caller's callback. The failed flag alone chooses between the two layouts, so the
 * caller owns both the state and the retry action.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun RecordCloudResultStatus(failed: Boolean, onRetry: () -> Unit) {
    val tokens = txgjPcTokens()
    // The polite live region lets accessibility services announce the text change when failed
    // flips, without cutting off speech already in progress.
    Row(
        modifier = Modifier.fillMaxWidth()
            .semantics { liveRegion = LiveRegionMode.Polite },
        horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spinner shows only while waiting and disappears once failed is true.
        if (!failed) CircularProgressIndicator(
            modifier = Modifier.size(tokens.layout.navigationIconSize),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            if (failed) "结果加载失败" else "正在获取结果…",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        if (failed) TextButton(onClick = onRetry) {
            // The description is null because the "Retry" label next to the icon already names the
            // button for screen readers.
            Icon(Icons.Outlined.Refresh, contentDescription = null,
                Modifier.size(tokens.layout.navigationIconSize))
            Text("重试")
        }
    }
}

/*
 * Shows a single status line: the message in the on-surface-variant colour, led by a 16 dp spinner
 * only when loading is true. The gap between spinner and text comes from the theme's layout
 * tokens.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * One line of status text, led by a small spinner while loading.
 */
@Composable
fun AppInlineMessage(
    message: String,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(txgjPcTokens().layout.featureCardTitleGap),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When loading is false the Row holds only the Text, so no gap is applied and the text
        // starts at the Row's left edge.
        if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
        Text(
            text = message,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

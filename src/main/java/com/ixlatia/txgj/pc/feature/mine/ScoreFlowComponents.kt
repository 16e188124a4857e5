/*
 * Renders the score-flow list UI: a centered status message with an optional retry action, and one
 * list row per ScoreFlowItem. Both composables take spacing from txgjPcTokens().layout and take
 * colors and type from MaterialTheme, so they follow the active theme. The message block marks
 * itself as a polite live region. The row builds a supporting line from the subtitle and the time,
 * and stacks the score delta above the balance change on its trailing side.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.core.score.ScoreFlowItem
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * With onRetry null, only the title and subtitle are drawn; a non-null callback adds a retry
 * button below them.
 */
@Composable
fun ScoreFlowStateMessage(
    title: String,
    subtitle: String,
    onRetry: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val layout = txgjPcTokens().layout

    // Because of the polite live region, screen readers announce new title or subtitle text
    // without interrupting current speech. The padding comes after the caller's modifier, so it
    // sits inside any size or background the caller sets.
    Column(
        modifier
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(layout.sectionGap),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurface
        )
        Spacer(Modifier.height(layout.featureCardDescriptionGap))
        Text(
            subtitle,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The spacer sits inside the let block, so no extra gap is left at the bottom when there
        // is no retry button.
        onRetry?.let {
            Spacer(Modifier.height(layout.featureCardVerticalPadding))
            TextButton(it) { Text("重试") }
        }
    }
}

@Composable
fun ScoreFlowRow(item: ScoreFlowItem, modifier: Modifier = Modifier) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val layout = txgjPcTokens().layout
    // A blank createTime becomes the placeholder and a blank subtitle is dropped before joining.
    // Subtitle "A" with time "12:00" gives "A · 12:00", while an empty subtitle with an empty time
    // gives just the placeholder, with no separator.
    val supporting = listOf(
        item.displaySubtitle,
        item.createTime.ifBlank { "时间未知" }
    ).filter(String::isNotBlank).joinToString(" · ")

    ListItem(
        modifier = modifier.fillMaxWidth(),
        headlineContent = {
            Text(
                text = item.displayTitle,
                style = typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        },
        supportingContent = {
            Text(
                text = supporting,
                style = typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        },
        trailingContent = {
            Column(
                modifier = Modifier.widthIn(max = layout.settingsValueMaxWidth),
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap),
            ) {
                Text(
                    text = item.deltaScoreText,
                    style = typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = colorScheme.onSurface,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
                // This line shows the balance before and after the change, in that order, and is
                // ellipsized to fit the capped width.
                Text(
                    text = "余额 ${item.balanceBefore} → ${item.balanceAfter}",
                    style = typography.labelSmall,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        },
        colors = ListItemDefaults.colors(
            containerColor = colorScheme.surface,
            headlineColor = colorScheme.onSurface,
            supportingColor = colorScheme.onSurfaceVariant,
            trailingIconColor = colorScheme.onSurfaceVariant,
        ),
    )
}

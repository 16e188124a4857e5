/*
 * Draws a clickable card that stacks an icon, a one-line title and an optional description, all
 * centered horizontally and vertically. Sizes, paddings and gaps are read from txgjPcTokens, while
 * TxgjInteractiveCard handles the enabled, selected and click behaviour and hands colors to the
 * content lambda that the texts use.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * The caller's modifier reaches only the outer card, and every inner element builds its own
 * Modifier.
 */
@Composable
fun FeatureActionCard(
    title: String,
    description: String?,
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    icon: @Composable (Modifier) -> Unit,
    onClick: () -> Unit,
) {
    val tokens = txgjPcTokens()
    // The colors given to the content lambda come from TxgjInteractiveCard, so the title and
    // description colors follow its enabled and selected state.
    TxgjInteractiveCard(
        enabled = enabled,
        selected = selected,
        modifier = modifier,
        onClick = onClick,
    ) { colors ->
        Column(
            modifier = Modifier.fillMaxSize()
                .padding(
                    horizontal = tokens.layout.featureCardHorizontalPadding,
                    vertical = tokens.layout.featureCardVerticalPadding,
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The icon receives a fill-size modifier inside a fixed box, so it takes the
            // featureCardIconSize and stays centered in it.
            Box(
                modifier = Modifier.size(tokens.layout.featureCardIconSize),
                contentAlignment = Alignment.Center,
            ) { icon(Modifier.fillMaxSize()) }
            Spacer(Modifier.height(tokens.layout.featureCardTitleGap))
            // The title fills the full width so that centered alignment spans the card, and it is
            // cut to one line with an ellipsis.
            Text(
                title,
                modifier = Modifier.fillMaxWidth(),
                color = colors.content,
                style = MaterialTheme.typography.titleSmall,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // A null, empty or whitespace-only description removes both the gap and the text, so
            // no empty space is left below the title.
            if (!description.isNullOrBlank()) {
                Spacer(Modifier.height(tokens.layout.featureCardDescriptionGap))
                Text(
                    description,
                    modifier = Modifier.fillMaxWidth(),
                    color = colors.secondaryContent,
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

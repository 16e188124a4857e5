/*
 * Renders a clickable, single-line label tile whose container, border and text colours change
 * while the pointer hovers over it. One remembered interaction source is shared by the hover
 * collector and the Surface, so the Surface's own pointer events drive every colour choice. The
 * enabled flag and click handler pass straight to the Surface.
 */
package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun RecordPreviewMoreTile(
    text: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    // Remembering keeps the same source across recompositions; a fresh one would drop the
    // collected hover state.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val containerColor = if (hovered) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = tokens.state.hoverContainerAlpha)
    } else {
        // At rest the container is transparent, so only the border outlines the tile.
        Color.Transparent
    }
    val contentColor = if (hovered) {
        MaterialTheme.colorScheme.onPrimaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    val shape = MaterialTheme.shapes.small
    val stroke = BorderStroke(
        width = 1.dp,
        color = if (hovered) {
            MaterialTheme.colorScheme.primary.copy(alpha = tokens.state.hoverBorderAlpha)
        } else {
            // The weak-border alpha keeps the resting outline faint next to the hover border.
            MaterialTheme.colorScheme.outlineVariant.copy(alpha = tokens.state.weakBorderAlpha)
        },
    )
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        color = containerColor,
        contentColor = contentColor,
        border = stroke,
        interactionSource = interactionSource,
    ) {
        // The row fills the Surface, so the caller's modifier alone sets the tile size and the
        // label is centred in it.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardHorizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            // Long labels are clipped to one line with an ellipsis instead of growing the tile.
            Text(
                text = text,
                style = MaterialTheme.typography.labelMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}

/*
 * Draws a clickable card whose container, content and border colors follow its enabled, hovered
 * and selected state. One remembered interaction source is shared: the Surface writes pointer
 * hover events into it, collectIsHoveredAsState reads them back, and that flag feeds
 * txgjPcInteractiveSurfaceColors, so each hover change recomposes the card with new colors. The
 * same colors object is handed to content so children can match the card.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.theme.TxgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.txgjPcInteractiveSurfaceColors

@Composable
fun TxgjInteractiveCard(
    enabled: Boolean = true,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    content: @Composable (TxgjPcInteractiveSurfaceColors) -> Unit,
) {
    // Remembered so the source survives recomposition; a fresh one each time would drop the hover
    // state the Surface reports.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val colors = txgjPcInteractiveSurfaceColors(
        enabled = enabled,
        hovered = hovered,
        selected = selected,
    )
    // Show the hand cursor only while the card can be clicked.
    val cardModifier = if (enabled) {
        modifier.pointerHoverIcon(PointerIcon.Hand)
    } else {
        modifier
    }

    Surface(
        onClick = onClick,
        modifier = cardModifier
            .semantics { role = Role.Button },
        enabled = enabled,
        shape = MaterialTheme.shapes.medium,
        color = colors.container,
        contentColor = colors.content,
        border = BorderStroke(1.dp, colors.border),
        interactionSource = interactionSource,
    ) {
        content(colors)
    }
}

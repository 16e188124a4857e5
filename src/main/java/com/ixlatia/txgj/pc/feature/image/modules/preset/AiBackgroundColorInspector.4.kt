package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.text.style.TextOverflow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens

@Composable
private fun BackgroundAdditionalColorButton(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    previewHex: String? = null,
) {
    val tokens = rememberTxgjPcTokens()
    // Text announced to accessibility services and shown in the tooltip.
    val description = label
    // The caller's modifier sizes and places the tooltip wrapper. The card inside fills it with
    // its own modifier.
    ImageWorkbenchTooltip(
        text = description,
        modifier = modifier,
    ) {
        // Keyed on both inputs so the semantics lambda is rebuilt only when the selection state or
        // label changes. Otherwise the announced selection would go stale.
        val accessibilityLabel = remember(selected, description) {
            { semantics: SemanticsPropertyReceiver ->
                semantics.selected = selected
                semantics.contentDescription = description
            }
        }
        // Descendants are merged into one accessibility node. Both icons pass a null description,
        // so only the label is announced.
        TxgjInteractiveCard(
            enabled = enabled,
            selected = selected,
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(tokens.layout.controlContainerHeight)
                .semantics(mergeDescendants = true, properties = accessibilityLabel),
        ) { colors ->
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(
                        horizontal = tokens.layout.featureCardTitleGap,
                    ),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fill preview takes no tint from the card colours, so it is dimmed here with
                // the disabled alpha. The icon branch gets no alpha.
                if (previewHex != null) {
                    AiBackgroundFillPreview(
                        start = previewHex,
                        modifier = Modifier
                            .size(tokens.layout.titleBarControlIconSize)
                            .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
                    )
                } else {
                    Icon(
                        imageVector = icon,
                        contentDescription = null,
                        modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                        tint = colors.secondaryContent,
                    )
                }
                // Weight takes the remaining width, keeping the chevron at the right edge. Long
                // labels are cut to one line with an ellipsis.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = colors.content,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Icon(
                    imageVector = Icons.Outlined.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                    tint = colors.secondaryContent,
                )
            }
        }
    }
}

@Composable
private fun GradientSwapButton(
    state: PresetImageFeatureSession,
    tokens: TxgjPcTokens,
    enabled: Boolean,
) {
    // One swap action per session object.
    val onSwap = remember(state) {
        swapGradientAction(state)
    }
    ImageWorkbenchTooltip(
        text = "交换起始色与结束色",
        content = {
            IconButton(
                onClick = onSwap,
                enabled = enabled,
                modifier = Modifier.size(tokens.layout.controlContainerHeight),
            ) {
                Icon(
                    imageVector = Icons.Outlined.SwapHoriz,
                    contentDescription = "交换颜色",
                    modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                )
            }
        },
    )
}

/**
 * The gradient is read when the returned action is invoked, not when it is created, so a
 * remembered action always swaps the current colours.
 */
private fun swapGradientAction(state: PresetImageFeatureSession): () -> Unit = {
    val current = state.backgroundGradient
    setGradientColors(state = state, first = current.end, second = current.start)
}

private fun setGradientColors(
    state: PresetImageFeatureSession,
    first: String,
    second: String,
) {
    // Both colours are already plain strings when this runs, so the second call gets the original
    // start even though the first call has just replaced it. For example, start A and end B become
    // start B and end A.
    state.setBackgroundColor(AiBackgroundColorTarget.GradientStart, first)
    state.setBackgroundColor(AiBackgroundColorTarget.GradientEnd, second)
}

private fun gradientPreviewSemantics(): SemanticsPropertyReceiver.() -> Unit = {
    this.contentDescription = "渐变预览"
}

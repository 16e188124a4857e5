package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.TxgjPcInteractiveSurfaceColors
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens

@Composable
private fun BackgroundGradientDirectionGrid(
    value: String,
    ui: PresetImageFeatureSession,
    enabled: Boolean,
) {
    ImageWorkbenchOptionGrid(
        options = BackgroundDirections,
        selectedId = value,
        onSelected = { ui.selectedValues["gradientDirection"] = it },
        modifier = Modifier.selectableGroup(),
        columns = 5,
        enabled = enabled,
    )
}

@Composable
private fun BackgroundColorFieldCard(
    tokens: TxgjPcTokens,
    label: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    TxgjInteractiveCard(
        enabled = enabled,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(tokens.layout.controlContainerHeight)
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the swatch, label, value and chevron one accessibility
                // node, so a screen reader reads "label value" once instead of each child
                // separately.
                contentDescription = "$label $value"
            },
    ) { content ->
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = tokens.layout.featureCardTitleGap),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AiBackgroundFillPreview(
                start = value,
                modifier = Modifier
                    .size(tokens.layout.titleBarControlIconSize)
                    .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
            )
            Text(
                text = label,
                color = content.content,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = value,
                color = content.secondaryContent,
                style = MaterialTheme.typography.bodySmall,
            )
            // A null description keeps this decorative chevron out of the merged node's spoken
            // text.
            Icon(
                imageVector = Icons.Outlined.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(tokens.layout.titleBarControlIconSize),
                tint = content.secondaryContent,
            )
        }
    }
}

private fun SemanticsPropertyReceiver.BackgroundGradientPresetSemantics(
    label: String,
    selected: Boolean,
) {
    contentDescription = label
    // The radio-button role and selected flag let assistive tools announce each preset as one
    // option in a single-choice set.
    role = Role.RadioButton
    this.selected = selected
}

@Composable
private fun BackgroundGradientPresetFill(
    first: String,
    second: String,
    contentPadding: Dp,
    enabled: Boolean,
    tokens: TxgjPcTokens,
    content: TxgjPcInteractiveSurfaceColors,
) {
    AiBackgroundFillPreview(
        start = first,
        end = second,
        modifier = Modifier
            .fillMaxSize()
            .padding(contentPadding)
            .alpha(if (enabled) 1f else tokens.state.disabledContentAlpha),
    )
}

/*
 * Shows a fixed set of two-colour gradient presets as a grid of swatches and reports the picked
 * pair through onSelect. The number of columns comes from the measured width. A swatch counts as
 * selected only when both of its colours match the current start and end. The caller owns the
 * selection state, since this function only reads start and end and never changes them.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.TxgjPcTokens

/**
 * Each entry is a display label plus start and end hex strings, and list order sets the grid
 * order.
 */
private val BackgroundGradientColors = listOf(
    Triple("高级灰蓝", "#dedce9", "#2b5876"),
    Triple("粉蓝晨光", "#fde2cf", "#99e0f5"),
    Triple("奶油星芒", "#e3e6cc", "#ead8bf"),
    Triple("Super Metro", "#30cfd0", "#330867"),
    Triple("活力紫橙", "#e653af", "#ff9a56"),
    Triple("极光银青", "#cfdef3", "#a5c9ca"),
)

@Composable
private fun BackgroundGradientPresets(
    start: String,
    end: String,
    enabled: Boolean,
    onSelect: (String, String) -> Unit,
) {
    val tokens = TxgjPcTokens
    val swatchSize = 52.dp
    val gap = tokens.spacing.xs
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // Eight swatches per row when they fit, otherwise four.
        val columns = when {
            maxWidth >= swatchSize * 8 + gap * 7 -> 8
            else -> 4
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(gap),
            modifier = Modifier.selectableGroup(),
        ) {
            // With these six presets, eight columns give one row of six, while four columns give a
            // row of four and a row of two.
            BackgroundGradientColors.chunked(columns).forEach { rowItems ->
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    rowItems.forEach { (label, first, second) ->
                        val selected = start == first && end == second
                        ImageWorkbenchTooltip(label, modifier = Modifier.weight(1f)) {
                            TxgjInteractiveCard(
                                selected = selected,
                                enabled = enabled,
                                onClick = { onSelect(first, second) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(swatchSize)
                                    .semantics { presetSemantics(label, selected) },
                            ) { colors ->
                                PresetCardContent(first, second, gap, enabled, tokens, colors)
                            }
                        }
                    }
                }
            }
        }
    }
}

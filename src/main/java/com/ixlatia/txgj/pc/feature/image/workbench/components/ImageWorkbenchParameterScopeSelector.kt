/*
 * Renders a titled two-option segmented control that switches between a unified and an individual
 * parameter scope and reports the choice as a Boolean. The caller owns the state: it passes the
 * current individual flag in and receives true or false through onIndividualSelected, so the
 * highlighted option changes only when the caller updates individual.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
fun ImageWorkbenchParameterScopeSelector(
    individual: Boolean,
    onIndividualSelected: (Boolean) -> Unit,
    enabled: Boolean = true,
    individualEnabled: Boolean = true,
    title: String = "适用范围",
    unifiedLabel: String = "统一设置",
    individualLabel: String = "单独设置",
    modifier: Modifier = Modifier
) {
    val tokens = txgjPcTokens()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        SingleChoiceSegmentedButtonRow(
            modifier = Modifier.fillMaxWidth()
        ) {
            // Index 0 is the unified option, index 1 the individual one.
            listOf(unifiedLabel, individualLabel).forEachIndexed { index, label ->
                val isSelected = individual == (index == 1)
                // The unified button depends only on enabled, while the individual one also needs
                // individualEnabled. For example, enabled=true with individualEnabled=false leaves
                // index 0 clickable and greys out index 1, which still shows as selected if
                // individual is already true.
                val itemEnabled = enabled && (index == 0 || individualEnabled)
                // A click reports index == 1, so clicking the option that is already selected
                // fires the callback again with the same value. The empty icon slot removes the
                // default check mark.
                SegmentedButton(
                    selected = isSelected,
                    onClick = { onIndividualSelected(index == 1) },
                    shape = SegmentedButtonDefaults.itemShape(index = index, count = 2),
                    modifier = Modifier.height(tokens.layout.controlContainerHeight),
                    enabled = itemEnabled,
                    icon = {}
                ) {
                    Text(
                        text = label,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

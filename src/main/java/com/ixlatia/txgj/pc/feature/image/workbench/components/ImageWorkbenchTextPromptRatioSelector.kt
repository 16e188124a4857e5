/*
 * Shows a labeled picker for text-to-image aspect ratios, built from
 * TextToImageRequest.supportedAspectRatios, in a four-column ImageWorkbenchOptionGrid. The
 * composable holds no state: the caller owns selectedRatio and receives the chosen ratio string
 * through onRatioSelected.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.core.network.TextToImageRequest
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * 文生图支持的画面比例选项集合。
 */
private val TextToImageRatioOptions = TextToImageRequest.supportedAspectRatios
    .map { ratio -> ImageWorkbenchOption(id = ratio, title = ratio) }

/**
 * 文生图画面比例选择器组件，以四列选项网格展示可选比例。
 */
@Composable
fun TextToImageRatioSelector(
    selectedRatio: String,
    onRatioSelected: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    // The same text is also written as a literal in the grid's contentDescription, so edit both
    // together.
    val title = "画面比例"
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardTitleGap),
    ) {
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Because each option's id is the raw ratio string, selectedRatio matches an option only
        // when it equals a supported ratio exactly. selectableGroup lets accessibility services
        // treat the options as one choice set.
        ImageWorkbenchOptionGrid(
            options = TextToImageRatioOptions,
            selectedId = selectedRatio,
            onSelected = onRatioSelected,
            modifier = Modifier
                .selectableGroup()
                .semantics { contentDescription = "画面比例" },
            columns = 4,
            enabled = enabled,
        )
    }
}

/*
 * Builds the heading and the wrapping row of preset suggestion chips for a text-to-image prompt
 * editor. Each chip displays a short label, shows its full prompt in a tooltip, and hands that
 * full prompt to the caller's callback when clicked. The presets come from a fixed private list,
 * so chip order follows list order.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SuggestionChip
import androidx.compose.material3.SuggestionChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

/**
 * Each entry pairs a short chip label with the full prompt text that a click delivers. Adding an
 * entry adds a chip.
 */
private val TextToImagePromptSuggestions = listOf(
    TextToImagePromptSuggestion(
        label = "城市夜景",
        prompt = "未来城市的雨夜街道，霓虹灯倒映在湿润路面，赛博朋克风格，电影级广角构图与体积光"
    ),
    TextToImagePromptSuggestion(
        label = "人像光影",
        prompt = "一位人物的半身肖像，电影感写实摄影，侧逆光勾勒轮廓，浅景深，低饱和色调与自然皮肤质感"
    ),
    TextToImagePromptSuggestion(
        label = "水彩日出",
        prompt = "群山与云海间的日出，手绘水彩风格，金色晨光穿过薄雾，留白构图，清透柔和的纸张纹理"
    )
)

/**
 * Kept to one line and ellipsized, so a narrow container truncates the title instead of growing
 * taller.
 */
@Composable
internal fun TextToImagePromptHeader(modifier: Modifier = Modifier) {
    Text(
        text = "画面描述",
        modifier = modifier,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Chips wrap onto new lines when the width runs out. The enabled flag applies to every chip at
 * once.
 */
@Composable
internal fun TextToImagePromptSuggestionRow(
    onSuggestionSelected: (String) -> Unit,
    enabled: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Spacing comes from theme layout tokens: one gap between chips in a line, another between
    // wrapped lines.
    val layout = txgjPcTokens().layout
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(layout.editorOptionGridGap),
        verticalArrangement = Arrangement.spacedBy(layout.featureCardDescriptionGap)
    ) {
        TextToImagePromptSuggestions.forEach { suggestion ->
            ImageWorkbenchTooltip(text = suggestion.prompt) {
                // The click lambda is remembered per callback and suggestion, so it is rebuilt
                // only when either of them changes.
                SuggestionChip(
                    onClick = remember(onSuggestionSelected, suggestion) {
                        { onSuggestionSelected(suggestion.prompt) }
                    },
                    label = {
                        Text(
                            text = suggestion.label,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1
                        )
                    },
                    enabled = enabled,
                    shape = MaterialTheme.shapes.small,
                    colors = SuggestionChipDefaults.suggestionChipColors(
                        labelColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
        }
    }
}

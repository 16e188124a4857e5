/*
 * Builds the narrow right-hand inspector for a preset image feature from its spec, its session
 * state and the workbench context. It pulls the cloud description out of a dedicated section and
 * shows it only as tooltip help. When no section remains visible, it shows an automatic-processing
 * row; otherwise it renders each section with its items. Text-field items are rewritten by
 * compactAdvancedInput before display. A single enabled flag, taken from the workbench phase,
 * gates every control.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoFixHigh
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipAnchorPosition
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchPhase
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlinx.coroutines.launch

/**
 * 这里把云端功能描述写入标题提示图标，其余参数以窄右侧栏中的输入控件呈现。
 */
@Composable
internal fun PresetImageFeatureInspector(
    spec: PresetImageFeatureSpec,
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier
) {
    val layout = txgjPcTokens().layout
    // The cloud-description section is never rendered as a section; other sections are dropped
    // when hidden for the current session or when they have no items.
    val sections = spec.sections.filterNot { it.id == "cloud_feature_description" }.filter { it.visibleWhen(state) && it.items.isNotEmpty() }
    // Only the body of the first ResultPanel in that section is used; this is null when the
    // section or panel is absent, and then the help shows section descriptions alone.
    val cloudDescription = spec.sections
        .firstOrNull { it.id == "cloud_feature_description" }
        ?.items
        ?.filterIsInstance<PresetToolbarItem.ResultPanel>()
        ?.firstOrNull()
        ?.body
    // Controls are editable only in the Editing phase while nothing is executing, and, for
    // features that require a selected source, only once an image is selected.
    val controlsEnabled = context.phase == ImageWorkbenchPhase.Editing &&
        !context.isExecuting &&
        (context.hasSelectedImage || !spec.capabilities.requiresSelectedSource)
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(layout.editorInspectorSectionGap),
        horizontalAlignment = Alignment.Start
    ) {
        if (sections.isEmpty()) {
            // 没有可见参数分区时，显示自动处理的空状态。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Outlined.AutoFixHigh,
                    contentDescription = null,
                    modifier = Modifier.size(layout.titleBarControlIconSize),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "自动处理",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                AdvancedFeatureHelp(cloudDescription)
            }
        } else {
            // 保留高级预设原有分区；云端功能描述只并入第一个分区的提示。
            sections.forEachIndexed { index, section ->
                val helpText = listOfNotNull(section.description, cloudDescription.takeIf { index == 0 })
                    .filter { it.isNotBlank() }
                    .distinct()
                    .joinToString("\n")
                // The help joins the section description with the cloud description on the first
                // section only, after dropping blanks and duplicates, so description "A" plus
                // cloud text "A" yields just "A"; if both are empty, no help icon appears.
                ImageWorkbenchToolbarSection(
                    title = section.title,
                    action = { AdvancedFeatureHelp(helpText) }
                ) {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(layout.featureCardTitleGap)
                    ) {
                        // Items are rewritten on each recomposition, so text-field hints such as
                        // the character counter follow the current session value.
                        section.items.forEach { item ->
                            PresetToolbarItemContent(
                                item = compactAdvancedInput(item, spec.key, state),
                                state = state,
                                enabled = controlsEnabled,
)
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AdvancedFeatureHelp(text: String?) {
    // The early return comes before any remember call, so null or blank text renders nothing, not
    // even the icon.
    if (text.isNullOrBlank()) return
    val layout = txgjPcTokens().layout
    val tooltipState = rememberTooltipState()
    val scope = rememberCoroutineScope()
    TooltipBox(
        positionProvider = TooltipDefaults.rememberTooltipPositionProvider(TooltipAnchorPosition.Above),
        tooltip = {
            PlainTooltip {
                Text(text)
            }
        },
        state = tooltipState
    ) {
        // The tooltip opens only on click; show() suspends, so it runs in the composition's
        // coroutine scope, and remember keeps one lambda per scope and state.
        IconButton(
            onClick = remember(scope, tooltipState) {
                { scope.launch { tooltipState.show() } }
            },
            modifier = Modifier.size(layout.controlContainerHeight)
        ) {
            Icon(
                Icons.Outlined.Info,
                contentDescription = "使用提示",
                modifier = Modifier.size(layout.titleBarControlIconSize),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * 统一高级预设的文本输入结构和占位语言，不改变底层 key 和提交语义。
 */
private fun compactAdvancedInput(
    item: PresetToolbarItem,
    feature: AppFeature,
    state: PresetImageFeatureSession
): PresetToolbarItem {
    // Non-text items pass through unchanged.
    if (item !is PresetToolbarItem.TextField) return item
    val key = item.id
    // The session's typed value takes precedence over the default and is used only to decide
    // whether the counter shows.
    val value = state.textValues[key] ?: item.defaultValue
    // Two features get their own placeholder; all others keep the item's placeholder.
    val placeholder = when (feature) {
        AppFeature.AI_IMAGE_EDIT -> "例如：把天空改成日落"
        AppFeature.SEMANTIC_MATTING -> "例如：人物、花盆:3"
        else -> item.placeholder
    }
    // Every text field becomes multi-line: single-line fields get exactly one line, and the rest
    // get three to six.
    val lineCount = if (item.singleLine) 1 else 3
    val maxLineCount = if (item.singleLine) 1 else 6
    // The counter shows only when the item already enables it and has a maxLength, and the value
    // reaches 90 percent of that length; with maxLength 100, it appears at 90 characters.
    return item.copy(
        placeholder = placeholder,
        singleLine = false,
        minLines = lineCount,
        maxLines = maxLineCount,
        showCharacterCounter = item.showCharacterCounter &&
            item.maxLength != null &&
            value.length >= item.maxLength * 0.9
    )
}

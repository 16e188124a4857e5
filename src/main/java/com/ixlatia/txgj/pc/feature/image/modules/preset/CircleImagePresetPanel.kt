/*
 * Builds the settings inspector for circle image presets. It shows the spec's "输出设置" section
 * inside a tooltip explaining the checkerboard preview. Only when outputFormat is
 * ColorBackgroundJpg does it add a block for the colour outside the circle. The swatch chips and
 * the text field both read and write the single session entry textValues["jpgBackgroundColorHex"],
 * so choosing a chip fills the field and typing a palette value highlights its chip.
 * circleImageValidationError checks that same entry and supplies the message shown under the
 * field.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

@Composable
internal fun CircleImageFeatureInspector(
    spec: PresetImageFeatureSpec,
    state: PresetImageFeatureSession,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // The section is found by exact title text; if no section has that title, the tooltip block is
    // skipped.
    val exportSection = spec.sections.find { it.title == "输出设置" }
    // Read once per composition; it is null whenever the format is not ColorBackgroundJpg or the
    // stored hex is well formed.
    val validationMessage = state.circleImageValidationError()
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
    ) {
        if (exportSection != null) {
            ImageWorkbenchTooltip(text = "棋盘格表示透明区域，不会保存到图片中。") {
                PresetToolbarSectionContent(section = exportSection, state = state)
            }
        }
        // This repeats the format test inside circleImageValidationError, so an error message can
        // only appear while this block is visible.
        val needsBackgroundJpg = state.selectedValues["outputFormat"] == "ColorBackgroundJpg"
        // 仅在带底色的 JPG 输出模式下显示圆形外侧底色设置
        if (needsBackgroundJpg) {
            ImageWorkbenchToolbarSection(
                title = "圆形外侧底色",
            ) {
                Column(
                    verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
                ) {
                    CircleBackgroundColorSwatches(state = state)
                    // Typed text is uppercased before it is stored so it matches the uppercase
                    // palette keys: typing "#ffffff" stores "#FFFFFF" and selects the white chip.
                    // A maxLength of 7 fits "#" plus six hex digits.
                    ImageWorkbenchTextField( // 图片工作台中的 TextField
                        label = "颜色值",
                        value = state.textValues["jpgBackgroundColorHex"].orEmpty(),
                        onValueChange = remember(state) { { state.textValues["jpgBackgroundColorHex"] = it.uppercase() } },
                        placeholder = "#FFFFFF",
                        maxLength = 7,
                    )
                    if (validationMessage != null) {
                        // The polite live region lets accessibility services announce the message
                        // when it appears or changes without interrupting current speech.
                        Text(
                            text = validationMessage,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.error,
                            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CircleBackgroundColorSwatches(
    state: PresetImageFeatureSession,
) {
    val tokens = txgjPcTokens()
    // Uppercasing here makes the chip comparison case-insensitive even if the stored value was not
    // uppercased.
    val selectedColor = state.textValues["jpgBackgroundColorHex"].orEmpty().uppercase()
    val swatches = CircleBackgroundColorSwatches
    for (rowSwatches in swatches.chunked(2)) { // 每行两个色块
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(tokens.layout.featureCardDescriptionGap),
        ) {
            // Each chip has weight 1f, so chips share a row equally; with an odd swatch count the
            // last row holds one chip that fills the whole width.
            rowSwatches.forEach { color ->
                FilterChip(
                    selected = selectedColor == color,
                    onClick = remember(state, color) { { state.textValues["jpgBackgroundColorHex"] = color } },
                    label = {
                        Text(
                            text = CircleBackgroundColorNames[color] ?: color,
                        )
                    },
                    modifier = Modifier.weight(1f),
                    leadingIcon = {
                        Surface(
                            modifier = Modifier.size(tokens.layout.navigationIconSize),
                            shape = MaterialTheme.shapes.small,
                            color = color.toPhotoSheetColor(),
                            content = {},
                        )
                    },
                )
            }
        }
    }
}

/**
 * The anchored pattern accepts exactly "#" followed by six hex digits of either case, so "#FFF"
 * and "FFFFFF" both fail.
 */
private val CircleHexColorRegex = Regex("^#[0-9A-Fa-f]{6}$")

// 色板颜色的中文显示名
private val CircleBackgroundColorNames = mapOf(
    "#FFFFFF" to "白色",
    "#F2F4F7" to "浅灰",
    "#2F80ED" to "蓝色",
    "#E53935" to "红色",
    "#F6D7DC" to "浅粉",
    "#FFF4DF" to "米白",
    "#333333" to "深灰",
    "#111827" to "墨色",
)

/**
 * Trims before matching, so " #f4d7d7 " passes while "#F4D7" returns the message; any other output
 * format returns null at once.
 */
internal fun PresetImageFeatureSession.circleImageValidationError(): String? {
    if (selectedValues["outputFormat"] != "ColorBackgroundJpg") return null
    val colorHex = textValues["jpgBackgroundColorHex"].orEmpty().trim()
    return if (CircleHexColorRegex.matches(colorHex)) null else "请输入 6 位十六进制颜色，例如 #F4D7D7"
}

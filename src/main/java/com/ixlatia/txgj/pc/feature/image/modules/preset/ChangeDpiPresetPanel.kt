/*
 * Renders the inspector for changing an image's print density and checks the typed value. The
 * number field and the preset grid both write the session maps textValues["targetDpi"] and
 * selectedValues["dpiPreset"], so either input keeps the other in step. Each recomposition reads
 * targetDpi back to fill the field and highlight the grid. changeDpiValidationMessage is
 * recomputed on each recomposition, and any text it returns is shown under the field.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import java.util.Locale

@Composable
internal fun ChangeDpiImageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val targetDpi = state.textValues["targetDpi"].orEmpty()
    // Recomputed from the current session and context on every recomposition, so the message
    // follows each keystroke and any change in the image selection.
    val validationMessage = state.changeDpiValidationMessage(context)
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap)) {
        ImageWorkbenchToolbarSection(title = "打印密度") {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(tokens.layout.featureCardVerticalPadding),
            ) {
                ImageWorkbenchTooltip("仅修改打印密度，不改变像素尺寸。") {
                    // Both callbacks are wrapped in remember(state), so the same lambda is reused
                    // across recompositions until a different session object is passed in.
                    ImageWorkbenchNumberField(
                        label = "目标值",
                        value = targetDpi,
                        onValueChange = remember(state) {
                            { value ->
                                state.textValues["targetDpi"] = value
                                // The comparison is on the exact text: typing "300" selects that
                                // preset, while "0300" or "250" sets dpiPreset to an empty string.
                                state.selectedValues["dpiPreset"] = value.takeIf { candidate ->
                                    changeDpiPresetOptions.any { option -> option.id == candidate }
                                }.orEmpty()
                            }
                        },
                        suffix = "DPI",
                    )
                }
                if (validationMessage != null) {
                    Text(
                        text = validationMessage,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.semantics {
                            // A polite live region lets screen readers announce the error when it
                            // appears or changes, without interrupting current speech.
                            liveRegion = LiveRegionMode.Polite
                        },
                    )
                }
                // selectedId is the raw field text, so a card is highlighted only while the field
                // text equals its id.
                ImageWorkbenchOptionGrid(
                    options = changeDpiPresetOptions,
                    selectedId = targetDpi,
                    onSelected = remember(state) {
                        { selected ->
                            state.selectedValues["dpiPreset"] = selected
                            // Writing both maps means picking a card also fills the number field
                            // with the same text.
                            state.textValues["targetDpi"] = selected
                        }
                    },
                    columns = 2,
                )
            }
        }
    }
}

private val ChangeDpiLosslessMetadataExtensions = setOf("jpg", "jpeg", "png")

internal fun PresetImageFeatureSession.changeDpiValidationMessage(context: ImageWorkbenchContext): String? {
    // The image check comes first, so with no ready image this message wins over any value error.
    if (!context.hasSelectedImage || !context.selectedImageReady) return "请先选择图片"
    changeDpiValueValidationMessage()?.let { message -> return message }
    // True when any source is outside the lossless-metadata formats.
    val supportsDpiUpperBound = context.availableSourceFiles.any { source ->
        source.extension.lowercase(Locale.ROOT) !in ChangeDpiLosslessMetadataExtensions
    }
    val targetDpi = positiveIntText("targetDpi")
    // With sources a.png and b.tif, b.tif sets the flag, so 3000 returns this message; with only
    // png files, 3000 passes.
    if (targetDpi != null && supportsDpiUpperBound && targetDpi > 2_400) {
        return "DPI 请输入 1-2400"
    }
    return null
}

private fun PresetImageFeatureSession.changeDpiValueValidationMessage(): String? {
    // Trimming lets " 300 " parse as 300. Text that is not a number, or that overflows Int, parses
    // as null and gets the invalid-input message.
    val value = textValues["targetDpi"]?.trim().orEmpty().toIntOrNull()
    return when {
        value == null -> "请输入有效的 DPI"
        value <= 0 -> "DPI 需大于 0"
        else -> null
    }
}

/**
 * The ids are plain numeric strings, so a chosen id can be stored directly as the targetDpi text
 * and parsed by the validation above.
 */
internal val changeDpiPresetOptions: List<ImageWorkbenchOption> = listOf(
    option("72", "72 DPI", "低密度"),
    option("150", "150 DPI", "普通打印"),
    option("300", "300 DPI", "常用印刷"),
    option("600", "600 DPI", "高密度"),
)

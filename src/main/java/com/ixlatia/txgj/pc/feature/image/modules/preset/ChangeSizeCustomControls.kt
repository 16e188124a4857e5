/*
 * Renders the custom target-size editor for the change-size preset and keeps its pixel and
 * centimeter texts in step inside the session's shared `textValues` and `selectedValues` maps. The
 * composables read those maps, write each edit back into them, and then call
 * `recalculateChangeSizeCustomTexts` to refresh the other unit. `activateChangeSizeCustomMode` and
 * `ensureChangeSizeCustomTexts` seed missing values. `changeSizeValidationMessage` checks the same
 * keys and returns the first error. The "more scene" helpers reuse the `targetWidth`,
 * `targetHeight` and `dpiText` keys, so picking such a size overwrites what custom mode shows.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchFieldRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import org.jetbrains.compose.resources.painterResource
import renvirex.apps.pc.generated.resources.Res
import renvirex.apps.pc.generated.resources.ic_unit_switch

/**
 * Fixed height of the unit switch card, which sits between the two number fields and is pinned to
 * the row's bottom edge.
 */
private val ChangeSizeUnitSwitchButtonHeight = 56.dp

/**
 * Draws the width and height fields, the unit switch, the reference-size hints, the DPI field and
 * the validation text. `dpiText` is passed in, but the width and height values are read from the
 * session maps on each recomposition.
 */
@Composable
internal fun ChangeSizeCustomSizeFields(
    state: PresetImageFeatureSession,
    selectedPixels: IntSize,
    dpiText: String,
) {
    val spacing = txgjPcTokens().layout
    val texts = state.textValues
    // A missing unit counts as pixels, so a fresh session shows PX fields.
    val unit = state.selectedValues["customSizeUnit"] ?: "pixel"

    val isPixelUnit = unit == "pixel"
    // Falls back to 300 when the DPI text is blank, unparsable, zero or negative. For example, " 0
    // " trims to 0, fails `it > 0`, and gives 300. This value drives only the reference hints and
    // the unit switch, not the validation.
    val ppi = dpiText.trim().toIntOrNull()?.takeIf { it > 0 } ?: 300

    // Pixel and centimeter texts are stored under separate keys, so switching units shows the
    // other pair rather than reformatting one value.
    val widthText = if (isPixelUnit) texts["targetWidth"] ?: "" else texts["cmWidthText"] ?: ""
    val heightText = if (isPixelUnit) texts["targetHeight"] ?: "" else texts["cmHeightText"] ?: ""
    // The reference size comes from `selectedPixels`, not from the typed text. In centimeter mode
    // it is converted with the fallback-adjusted `ppi` and shown with one decimal.
    val widthRef = if (isPixelUnit) {
        "${selectedPixels.width}"
    } else {
        selectedPixels.toCentimeterPair(ppi).first.oneDecimal()
    }
    val heightRef = if (isPixelUnit) {
        "${selectedPixels.height}"
    } else {
        selectedPixels.toCentimeterPair(ppi).second.oneDecimal()
    }
    val unitSuffix = if (isPixelUnit) "PX" else "CM"
    // Pixels take whole numbers stepped by 1, and centimeters take decimals stepped by 0.1.
    val inputMode = if (isPixelUnit) ImageWorkbenchNumberInputMode.Integer else ImageWorkbenchNumberInputMode.Decimal
    val smallStep = if (isPixelUnit) 1.0 else 0.1

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(spacing.featureCardVerticalPadding),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(spacing.featureCardDescriptionGap + 4.dp)) {
            Text(
                text = "目标宽高与单位",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Minimum intrinsic height lets the row size itself to its tallest child, so the
            // bottom-aligned switch lines up with the fields.
            ImageWorkbenchFieldRow(Modifier.fillMaxWidth().height(IntrinsicSize.Min)) {
                ImageWorkbenchNumberField(
                    label = "宽度 $unitSuffix",
                    value = widthText,
                    onValueChange = { value ->
                        val key = if (isPixelUnit) "targetWidth" else "cmWidthText"
                        if (texts[key] != value) {
                            // The text is stored before recalculating because the recalculation
                            // reads it back from the map. The inequality guard skips a
                            // recalculation when the value did not change.
                            texts[key] = value
                            state.recalculateChangeSizeCustomTexts(widthChanged = true, heightChanged = false)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    suffix = unitSuffix,
                    inputMode = inputMode,
                    wheelStep = smallStep,
                )
                // Flips the stored unit, then refreshes centimeter texts from valid pixel texts.
                // It passes `initializePixels = false`, so existing pixel texts are never
                // rewritten from centimeters here.
                ChangeSizeUnitSwitchButton(
                    isPixelUnit = isPixelUnit,
                    modifier = Modifier.align(Alignment.Bottom),
                    onClick = {
                        state.selectedValues["customSizeUnit"] = if (isPixelUnit) "centimeter" else "pixel"
                        state.ensureChangeSizeCustomTexts(ppi, initializePixels = false)
                    },
                )
                ImageWorkbenchNumberField(
                    label = "高度 $unitSuffix",
                    value = heightText,
                    onValueChange = { value ->
                        val key = if (isPixelUnit) "targetHeight" else "cmHeightText"
                        if (texts[key] != value) {
                            texts[key] = value
                            state.recalculateChangeSizeCustomTexts(widthChanged = false, heightChanged = true)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    suffix = unitSuffix,
                    inputMode = inputMode,
                    wheelStep = smallStep,
                )
            }
            // Hints appear only while either field is blank, giving the user the selection's size
            // to start from.
            if (widthText.isBlank() || heightText.isBlank()) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(spacing.featureCardVerticalPadding),
                ) {
                    ChangeSizePlaceholderText(
                        text = "参考宽度 $widthRef",
                        modifier = Modifier.weight(1f),
                    )
                    ChangeSizePlaceholderText(
                        text = "参考高度 $heightRef",
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // The 30–1200 bounds here match the range quoted by the validation message.
        ImageWorkbenchNumberField(
            label = "输出 DPI",
            value = dpiText,
            onValueChange = { value ->
                if (texts["dpiText"] != value) {
                    texts["dpiText"] = value
                    // No flags are passed, so both dimensions are recomputed from the current
                    // unit's texts with the new DPI.
                    state.recalculateChangeSizeCustomTexts()
                }
            },
            suffix = "DPI",
            minValue = 30.0,
            maxValue = 1200.0,
        )
        // Recomputed on every recomposition. The polite live region lets accessibility services
        // announce the message when it changes.
        val validation = state.changeSizeValidationMessage()
        if (validation != null) {
            Text(
                text = validation,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun ChangeSizePlaceholderText(
    text: String,
    modifier: Modifier,
) {
    Text(
        text = text,
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun ChangeSizeUnitSwitchButton(
    isPixelUnit: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // The whole card is the click target. Its `colors` supply the content and secondary tints used
    // below.
    TxgjInteractiveCard(
        modifier = modifier.width(64.dp).height(ChangeSizeUnitSwitchButtonHeight),
        onClick = onClick,
    ) { colors ->
        Column(
            modifier = Modifier.padding(5.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically),
        ) {
            // 图标
            Icon(
                painter = painterResource(Res.drawable.ic_unit_switch),
                contentDescription = "切换尺寸单位",
                modifier = Modifier.size(14.dp),
                tint = colors.secondaryContent,
            )
            // Both labels are always shown, and the active unit is drawn in the stronger content
            // color.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ChangeSizeUnitText(
                    text = "CM",
                    selected = !isPixelUnit,
                    selectedColor = colors.content,
                    unselectedColor = colors.secondaryContent,
                )
                Text(
                    text = " / ",
                    color = colors.secondaryContent,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                ChangeSizeUnitText(
                    text = "PX",
                    selected = isPixelUnit,
                    selectedColor = colors.content,
                    unselectedColor = colors.secondaryContent,
                )
            }
        }
    }
}

@Composable
private fun ChangeSizeUnitText(
    text: String,
    selected: Boolean,
    selectedColor: Color,
    unselectedColor: Color,
) {
    Text(
        text = text,
        color = if (selected) selectedColor else unselectedColor,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Switches the session to custom mode under the `custom_size` id. It does not touch
 * `customSizeUnit`, so the previously chosen unit stays.
 */
internal fun PresetImageFeatureSession.activateChangeSizeCustomMode(
    selectedPixels: IntSize,
    dpi: Int,
    initializeFromSelection: Boolean,
) {
    selectedValues["mode"] = "custom"
    selectedValues["selectedSize"] = "custom_size"
    // When seeding is requested, both pixel and centimeter texts come from the selection, so
    // either unit starts filled.
    if (initializeFromSelection) {
        textValues["targetWidth"] = selectedPixels.width.toString()
        textValues["targetHeight"] = selectedPixels.height.toString()
        val centimeters = selectedPixels.toCentimeterPair(dpi)
        textValues["cmWidthText"] = centimeters.first.oneDecimal()
        textValues["cmHeightText"] = centimeters.second.oneDecimal()
    }
    // Runs with `initializePixels` defaulting to true. It fills a blank DPI and derives whichever
    // pair is still missing.
    ensureChangeSizeCustomTexts(dpi)
}

/**
 * Fills gaps between the two text pairs. Valid pixel texts take priority and overwrite the
 * centimeter texts. Pixels are derived from centimeters only when `initializePixels` is true and
 * both pixel texts fail `positiveIntText`.
 */
private fun PresetImageFeatureSession.ensureChangeSizeCustomTexts(
    dpi: Int,
    initializePixels: Boolean = true,
) {
    // Only a null or blank DPI is replaced, so a typed value, even an invalid one, is kept.
    if (textValues["dpiText"].isNullOrBlank()) {
        textValues["dpiText"] = dpi.toString()
    }
    val widthPixels = positiveIntText("targetWidth")
    val heightPixels = positiveIntText("targetHeight")
    // Both dimensions must be valid, otherwise neither centimeter text is rewritten.
    if (widthPixels != null && heightPixels != null) {
        textValues["cmWidthText"] = pixelsToCentimeters(widthPixels, dpi).oneDecimal()
        textValues["cmHeightText"] = pixelsToCentimeters(heightPixels, dpi).oneDecimal()
    } else if (initializePixels) {
        val widthCentimeters = positiveDoubleText("cmWidthText")
        val heightCentimeters = positiveDoubleText("cmHeightText")
        if (widthCentimeters != null && heightCentimeters != null) {
            textValues["targetWidth"] = centimetersToPixels(widthCentimeters, dpi).toString()
            textValues["targetHeight"] = centimetersToPixels(heightCentimeters, dpi).toString()
        }
    }
}

/**
 * Called after each edit. It converts the edited dimension from the unit being shown into the
 * other unit's text. The flags limit which dimension is rewritten, so typing the width leaves the
 * height's counterpart alone.
 */
internal fun PresetImageFeatureSession.recalculateChangeSizeCustomTexts(
    widthChanged: Boolean = true,
    heightChanged: Boolean = true,
) {
    val mode = selectedValues["mode"] ?: "common"
    if (mode != "custom") return
    // Nothing is recalculated outside custom mode or while the DPI text gives no `positiveIntText`
    // value, so stale counterparts remain until the DPI is fixed.
    val dpi = positiveIntText("dpiText") ?: return
    val unit = selectedValues["customSizeUnit"] ?: "pixel"
    // Only the exact value "centimeter" takes this branch, and any other unit value converts from
    // pixels.
    if (unit == "centimeter") {
        val widthCentimeters = positiveDoubleText("cmWidthText")
        val heightCentimeters = positiveDoubleText("cmHeightText")
        if (widthChanged && widthCentimeters != null) {
            textValues["targetWidth"] = centimetersToPixels(widthCentimeters, dpi).toString()
        }
        if (heightChanged && heightCentimeters != null) {
            textValues["targetHeight"] = centimetersToPixels(heightCentimeters, dpi).toString()
        }
    } else {
        val widthPixels = positiveIntText("targetWidth")
        val heightPixels = positiveIntText("targetHeight")
        if (widthChanged && widthPixels != null) {
            textValues["cmWidthText"] = pixelsToCentimeters(widthPixels, dpi).oneDecimal()
        }
        if (heightChanged && heightPixels != null) {
            textValues["cmHeightText"] = pixelsToCentimeters(heightPixels, dpi).oneDecimal()
        }
    }
}

/**
 * Returns the first failing check as user-facing text, or null when the current state is
 * acceptable. DPI is checked first in every mode, then the checks for either the common-mode
 * selection or the custom values.
 */
internal fun PresetImageFeatureSession.changeSizeValidationMessage(): String? {
    // A blank or non-integer DPI text yields the "valid DPI" message before the range check runs.
    val dpi = textValues["dpiText"]?.trim()?.toIntOrNull()
        ?: return "请输入有效的 DPI"
    if (!dpi.isValidImageDpi()) {
        return "DPI 请输入 30-1200"
    }
    val mode = selectedValues["mode"] ?: "common"
    if (mode != "custom") {
        val selectedId = selectedValues["selectedSize"] ?: ""
        // A blank selection id never counts as the more-scene choice, even if the stored scene id
        // is also blank.
        val moreSceneSelected = selectedId.isNotBlank() && selectedId == textValues["changeSizeMoreSceneId"]
        if (!imageSizePresets.containsKey(selectedId) && !moreSceneSelected) {
            return "请先选择一个目标尺寸"
        }
        if (moreSceneSelected) {
            val widthPixels = positiveIntText("targetWidth")
                ?: return "请选择有效的目标尺寸"
            val heightPixels = positiveIntText("targetHeight")
                ?: return "请选择有效的目标尺寸"
            // More-scene sizes are checked against the same 1–10000 px and 0.1–100 cm limits as
            // custom input.
            if (widthPixels !in 1..10_000 || heightPixels !in 1..10_000) {
                return "目标尺寸过大，请选择其他尺寸"
            }
            val widthCentimeters = positiveDoubleText("changeSizeMoreSceneWidthCm")
                ?: return "请选择有效的目标尺寸"
            val heightCentimeters = positiveDoubleText("changeSizeMoreSceneHeightCm")
                ?: return "请选择有效的目标尺寸"
            if (widthCentimeters !in 0.1..100.0 || heightCentimeters !in 0.1..100.0) {
                return "目标尺寸过大，请选择其他尺寸"
            }
        }
    } else {
        // These are parsed with `toIntOrNull` rather than `positiveIntText`, so "0" or "-5" parse
        // and then fail the range check. For example, width "12000" passes parsing and returns the
        // 1–10000 px message.
        val width = textValues["targetWidth"]?.trim()?.toIntOrNull()
            ?: return "宽度请输入有效数字"
        val height = textValues["targetHeight"]?.trim()?.toIntOrNull()
            ?: return "高度请输入有效数字"
        if (width !in 1..10_000 || height !in 1..10_000) {
            return "宽高请输入 1-10000 px"
        }
        val unit = selectedValues["customSizeUnit"] ?: "pixel"
        // Pixel limits are enforced even in centimeter mode, since the pixel texts are derived
        // from the centimeter ones. The centimeter range is checked only when that unit is active.
        if (unit == "centimeter") {
            val widthCentimeters = textValues["cmWidthText"]?.trim()?.toDoubleOrNull()
                ?: return "宽度请输入有效数字"
            val heightCentimeters = textValues["cmHeightText"]?.trim()?.toDoubleOrNull()
                ?: return "高度请输入有效数字"
            if (widthCentimeters !in 0.1..100.0 || heightCentimeters !in 0.1..100.0) {
                return "宽高请输入 0.1-100 cm"
            }
        }
    }
    return null
}

/**
 * Stores a chosen scene size as the common-mode selection. It also overwrites the pixel texts and
 * DPI that custom mode uses, so a later switch to custom shows these values.
 */
internal fun PresetImageFeatureSession.selectChangeSizeMoreSceneSize(size: ChangeSizeMoreSizeInfo) {
    selectedValues["mode"] = "common"
    selectedValues["selectedSize"] = size.id
    textValues["changeSizeMoreSceneId"] = size.id
    textValues["changeSizeMoreSceneName"] = size.name
    textValues["changeSizeMoreSceneWidthCm"] = size.widthCm.oneDecimal()
    textValues["changeSizeMoreSceneHeightCm"] = size.heightCm.oneDecimal()
    textValues["targetWidth"] = size.widthPx.toString()
    textValues["targetHeight"] = size.heightPx.toString()
    // The scene's own DPI replaces whatever the user typed.
    textValues["dpiText"] = size.dpi.toString()
}

/**
 * Rebuilds an option for the stored scene only while it is still the selected size and its name
 * and pixel texts are usable. Otherwise it returns null.
 */
internal fun PresetImageFeatureSession.changeSizeMoreSceneOption(): ImageWorkbenchOption? {
    val selectedId = selectedValues["selectedSize"] ?: ""
    if (selectedId.isBlank() || selectedId != textValues["changeSizeMoreSceneId"]) return null
    val name = textValues["changeSizeMoreSceneName"] ?: ""
    if (name.isBlank()) return null
    val widthPixels = positiveIntText("targetWidth") ?: return null
    val heightPixels = positiveIntText("targetHeight") ?: return null
    val widthCentimeters = textValues["changeSizeMoreSceneWidthCm"] ?: ""
    val heightCentimeters = textValues["changeSizeMoreSceneHeightCm"] ?: ""
    // Falls back to 300 for display only. The centimeter parts above are shown exactly as stored,
    // even if empty.
    val dpi = positiveIntText("dpiText") ?: 300
    return ImageWorkbenchOption(
        id = selectedId,
        title = name,
        description = "$widthPixels x $heightPixels px / $widthCentimeters x $heightCentimeters cm / $dpi DPI",
    )
}

/**
 * Looks the id up in `changeSizeCommonPresets`, so custom and more-scene selections give null.
 */
internal fun PresetImageFeatureSession.changeSizeSelectionSummary(): String? {
    val selectedId = selectedValues["selectedSize"] ?: ""
    val selected = changeSizeCommonPresets.firstOrNull { it.id == selectedId } ?: return null
    // The DPI part is the literal 300, not read from `dpiText`.
    return "${selected.title} · ${selected.widthPx} x ${selected.heightPx} px · ${selected.widthCm.oneDecimal()} x ${selected.heightCm.oneDecimal()} cm · 300 DPI"
}

/**
 * Returns null unless both pixel texts pass `positiveIntText`, so a half-filled form gives no
 * size.
 */
internal fun PresetImageFeatureSession.selectedPixelsFromText(): IntSize? {
    val width = positiveIntText("targetWidth") ?: return null
    val height = positiveIntText("targetHeight") ?: return null
    return IntSize(width, height)
}

/**
 * Converts both sides with the same DPI, giving (width, height) in centimeters.
 */
private fun IntSize.toCentimeterPair(dpi: Int): Pair<Double, Double> =
    pixelsToCentimeters(width, dpi) to pixelsToCentimeters(height, dpi)

/*
 * Builds the collage settings panel from the session's selectedValues and textValues maps. It
 * shows a source-count hint and a mode switch, then shows one of two control sets: canvas ratio
 * plus a template picker, or, in stitch mode, stitch direction, size mode and border and gap
 * fields. Each template icon is a list of rectangles in tile units, built by a per-template
 * helper, then scaled and centered on a Canvas. The inspector resolves the template id through
 * CollageLayout and writes it back into the session in an effect, so the stored id follows changes
 * in count and ratio. The pixel fields keep only digits, clamp them and store the result as text.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.image.CollageLayout
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchActions
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchFieldRow
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchSegmentedControl
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchToolbarSection
import com.ixlatia.txgj.pc.ui.components.TxgjInteractiveCard
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
internal fun ImageCollageFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    actions: ImageWorkbenchActions,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    // With no stored mode this defaults to "TemplateCollage". Only the exact value "ImageStitch"
    // switches the panel to the stitch controls below.
    val selectedMode = state.selectedValues["selectedMode"] ?: "TemplateCollage"
    val sourceCount = context.outputCount
    // Below 2 or above 9 images gives an error hint, exactly 9 gives a plain notice, and 2 to 8
    // gives null, which shows a spacer instead of text.
    val sourceLimitHint = when {
        sourceCount < 2 -> "请选择 2–9 张图片"
        sourceCount > 9 -> "最多 9 张，请移除多余图片"
        sourceCount == 9 -> "已达 9 张上限"
        else -> null
    }

    // With no stored ratio this defaults to "square", and the value also feeds the template
    // options and the template id resolution below.
    val selectedRatioId = state.selectedValues["selectedRatioId"] ?: "square"
    // The option list is rebuilt on each recomposition from the current count and ratio.
    val templateOptions = collageTemplateOptionsFor(sourceCount, selectedRatioId)
    // The resolved id, not the raw stored value, drives the grid highlight, so a selection always
    // shows even when the stored id is missing or differs.
    val selectedTemplateId = CollageLayout.resolveTemplateId(
        templateId = state.selectedValues["selectedTemplateId"],
        ratioId = selectedRatioId,
        imageCount = sourceCount,
    )

    // Keep the stored template id in sync with the resolved one.
    LaunchedEffect(sourceCount, selectedRatioId, selectedTemplateId) {
        // The stored id is written only when it differs, which avoids redundant state writes; the
        // effect keys rerun this whenever count, ratio or resolved id changes.
        if (state.selectedValues["selectedTemplateId"] != selectedTemplateId) {
            state.selectedValues["selectedTemplateId"] = selectedTemplateId
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorInspectorSectionGap),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (sourceLimitHint != null) {
                // A non-null hint with a count in 2..9 can only be the 9 notice, so it gets the
                // muted color; counts below 2 or above 9 get the error color.
                val hintColor = if (
                    sourceCount in 2..9
                ) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.error
                }
                // The polite live region lets accessibility services announce the hint when the
                // count changes, without interrupting other speech.
                Text(
                    text = sourceLimitHint,
                    modifier = Modifier
                        .weight(1f)
                        .semantics { liveRegion = LiveRegionMode.Polite },
                    color = hintColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // The weighted spacer fills the row so the replace button stays at the end even
                // with no hint.
                Spacer(Modifier.weight(1f))
            }
            TextButton(onClick = actions.onReplaceImages) { Text("替换素材") }
        }
        ImageWorkbenchSegmentedControl(
            options = collageModeOptions,
            selectedId = selectedMode,
            onSelected = { state.selectPresetToolbarOption("selectedMode", it) },
        )
        if (selectedMode != "ImageStitch") {
            ImageWorkbenchToolbarSection("画布比例") {
                ImageWorkbenchSegmentedControl(
                    options = collageRatioOptions,
                    selectedId = selectedRatioId,
                    onSelected = { state.selectPresetToolbarOption("selectedRatioId", it) },
                )
            }
            ImageWorkbenchToolbarSection("模板") {
                ImageCollageTemplateIconGrid(
                    options = templateOptions,
                    selectedId = selectedTemplateId,
                    sourceCount = sourceCount,
                    onSelected = { state.selectPresetToolbarOption("selectedTemplateId", it) },
                )
            }
        } else {
            ImageWorkbenchToolbarSection("拼接方向") {
                // With no stored direction this defaults to "Vertical".
                val stitchDirection = state.selectedValues["selectedStitchDirection"] ?: "Vertical"
                ImageWorkbenchSegmentedControl(
                    options = collageStitchDirectionOptions,
                    selectedId = stitchDirection,
                    onSelected = { state.selectPresetToolbarOption("selectedStitchDirection", it) },
                )
            }
            ImageWorkbenchToolbarSection("尺寸模式") {
                // With no stored size mode this defaults to "MaxAlign".
                val stitchSizeMode = state.selectedValues["selectedStitchSizeMode"] ?: "MaxAlign"
                ImageWorkbenchSegmentedControl(
                    options = collageStitchSizeModeOptions,
                    selectedId = stitchSizeMode,
                    onSelected = { state.selectPresetToolbarOption("selectedStitchSizeMode", it) },
                )
            }
            ImageWorkbenchToolbarSection("边框与间距") {
                CollageSpacingFields(state)
            }
        }
    }
}

@Composable
private fun ImageCollageTemplateIconGrid(
    options: List<ImageWorkbenchOption>,
    selectedId: String,
    sourceCount: Int,
    onSelected: (String) -> Unit,
) {
    val tokens = txgjPcTokens()
    val columns = 3
    // The options are split into rows of three, for example 7 options become rows of 3, 3 and 1.
    // The split is recomputed only when the options list changes.
    val optionRows = remember(options) { options.chunked(columns) }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
    ) {
        optionRows.forEach { rowOptions ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(tokens.layout.editorOptionGridGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Each cell takes an equal weight, so with the padding spacers below every icon is
                // a third of the row width.
                rowOptions.forEach { option ->
                    ImageCollageTemplateIconButton(
                        option = option,
                        selected = selectedId == option.id,
                        sourceCount = sourceCount,
                        onClick = { onSelected(option.id) },
                        modifier = Modifier.weight(1f),
                    )
                }
                // Pad incomplete rows so every cell keeps the same width.
                repeat(columns - rowOptions.size) {
                    // For example, a final row with one option gets two spacers.
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
private fun ImageCollageTemplateIconButton(
    option: ImageWorkbenchOption,
    selected: Boolean,
    sourceCount: Int,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val tokens = txgjPcTokens()
    val buttonModifier = modifier.height(tokens.layout.editorCropRatioOptionHeight)
    TxgjInteractiveCard(
        selected = selected,
        onClick = onClick,
        modifier = buttonModifier.semantics(mergeDescendants = true) {
            this.contentDescription = option.title
            role = Role.RadioButton
            this.selected = selected
        },
    ) { colors ->
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(14.dp),
        ) {
            // Corner radius is 8% of the canvas's shorter side, so the rounding scales with the
            // icon.
            val corner = (size.minDimension * 0.08f).let { radius ->
                CornerRadius(radius, radius)
            }
            val activeColor = colors.content
            // Tiles that are not active use the secondary color at reduced alpha, which makes the
            // active tile stand out.
            val idleColor = colors.secondaryContent.copy(alpha = 0.56f)
            // The shapes come from the icon helpers, which always return at least two tiles
            // because the count is clamped to 2..9, so the maxOf calls below never see an empty
            // list.
            val rects = collageTemplateIconRects(
                templateId = option.id,
                sourceCount = sourceCount,
            )
            // Scale the template (in tile units) to fit and center it in the canvas.
            val contentWidth = rects.maxOf { it.right }
            val contentHeight = rects.maxOf { it.bottom }
            // Each layout starts at 0 on both axes, so the largest right and bottom edges give the
            // full extent. For example, a 2x2 grid is 2.12 by 2.12; on a 100x80 canvas the scale
            // is min(47.2, 37.7) = 37.7, so the offset is x = 10, y = 0.
            val scale = min(size.width / contentWidth, size.height / contentHeight)
            val offset = Offset(
                x = (size.width - contentWidth * scale) / 2f,
                y = (size.height - contentHeight * scale) / 2f,
            )
            fun drawTile(rect: CollageTemplateIconRect) {
                val color = if (rect.active) activeColor else idleColor
                val left = offset.x + rect.x * scale
                val top = offset.y + rect.y * scale
                // Each tile is at least one pixel wide and high, so it stays visible on very small
                // canvases.
                val width = max(1f, rect.width * scale)
                val height = max(1f, rect.height * scale)
                drawRoundRect(
                    color = color,
                    topLeft = Offset(left, top),
                    size = Size(width, height),
                    cornerRadius = corner,
                )
            }
            rects.forEach(::drawTile)
        }
    }
}

/**
 * One tile of a template icon, in tile units. The active tile is drawn highlighted.
 */
private data class CollageTemplateIconRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
    val active: Boolean = false,
) {
    /**
     * Together with bottom, this gives the extent the icon canvas uses to fit the template.
     */
    val right: Float
        get() = x + width

    val bottom: Float
        get() = y + height
}

private fun collageTemplateIconRects(templateId: String, sourceCount: Int): List<CollageTemplateIconRect> {
    // The count is clamped so that any source count draws 2 to 9 tiles, for example 0 becomes 2
    // and 12 becomes 9.
    val count = sourceCount.coerceIn(2, 9)
    // Any id not listed here, including an unknown one, draws as a plain grid.
    return when (templateId) {
        "mosaic" -> mosaicTemplateIconRects(count)
        "right_big_left_stack" -> sideBigTemplateIconRects(count, bigOnLeft = false)
        "left_big_right_stack" -> sideBigTemplateIconRects(count, bigOnLeft = true)
        "top_big_bottom_two" -> topBottomTemplateIconRects(count, bigOnTop = true)
        "bottom_big_top_stack" -> topBottomTemplateIconRects(count, bigOnTop = false)
        else -> gridTemplateIconRects(count)
    }
}

private fun gridTemplateIconRects(count: Int): List<CollageTemplateIconRect> {
    // Up to four tiles use two columns, more use three. For example, 5 tiles give rows of 3 and 2,
    // each step 1.12 units apart, and only the first tile is active.
    val columns = if (count <= 4) 2 else 3
    val gap = 0.12f
    return List(count) { index ->
        val col = index % columns
        val row = index / columns
        CollageTemplateIconRect(
            x = col * (1f + gap),
            y = row * (1f + gap),
            width = 1f,
            height = 1f,
            active = index == 0,
        )
    }
}

private fun sideBigTemplateIconRects(count: Int, bigOnLeft: Boolean): List<CollageTemplateIconRect> {
    val gap = 0.12f
    // With two tiles, both are unit squares side by side, and only the big one is marked active.
    if (count <= 2) {
        val bigX = if (bigOnLeft) 0f else 1f + gap
        val smallX = if (bigOnLeft) 1f + gap else 0f
        return listOf(
            CollageTemplateIconRect(bigX, 0f, 1f, 1f, active = true),
            CollageTemplateIconRect(smallX, 0f, 1f, 1f),
        )
    }
    val smallCount = count - 1
    // The big tile spans the whole stack height. For example, 4 tiles give 3 small tiles and a
    // height of 3 + 2*0.12 = 3.24.
    val rightHeight = smallCount + gap * (smallCount - 1)
    val bigWidth = 1.5f
    // When the big tile is on the right, it starts after one small column plus the gap; the stack
    // then sits at x 0.
    val bigX = if (bigOnLeft) 0f else 1f + gap
    val smallX = if (bigOnLeft) bigWidth + gap else 0f
    return buildList(count) {
        add(CollageTemplateIconRect(bigX, 0f, bigWidth, rightHeight, active = true))
        repeat(smallCount) { index ->
            add(
                CollageTemplateIconRect(
                    x = smallX,
                    y = index * (1f + gap),
                    width = 1f,
                    height = 1f,
                ),
            )
        }
    }
}

private fun topBottomTemplateIconRects(count: Int, bigOnTop: Boolean): List<CollageTemplateIconRect> {
    val gap = 0.12f
    // With two tiles, both are unit squares stacked vertically, and only the big one is marked
    // active.
    if (count <= 2) {
        val bigY = if (bigOnTop) 0f else 1f + gap
        val smallY = if (bigOnTop) 1f + gap else 0f
        return listOf(
            CollageTemplateIconRect(0f, bigY, 1f, 1f, active = true),
            CollageTemplateIconRect(0f, smallY, 1f, 1f),
        )
    }
    val smallCount = count - 1
    // The big tile spans the width of the small row. For example, 5 tiles give 4 small tiles and a
    // width of 4 + 3*0.12 = 4.36.
    val bottomWidth = smallCount + gap * (smallCount - 1)
    val bigHeight = 1.5f
    val bigY = if (bigOnTop) 0f else 1f + gap
    val smallY = if (bigOnTop) bigHeight + gap else 0f
    return buildList(count) {
        add(CollageTemplateIconRect(0f, bigY, bottomWidth, bigHeight, active = true))
        repeat(smallCount) { index ->
            add(
                CollageTemplateIconRect(
                    x = index * (1f + gap),
                    y = smallY,
                    width = 1f,
                    height = 1f,
                ),
            )
        }
    }
}

private fun mosaicTemplateIconRects(count: Int): List<CollageTemplateIconRect> {
    if (count <= 2) {
        return gridTemplateIconRects(count)
    }
    val gap = 0.12f
    // The left column takes the larger half, for example 5 tiles give 3 left and 2 right. The
    // right column starts 0.56 units lower.
    val leftCount = (count + 1) / 2
    val rightCount = count - leftCount
    return buildList(count) {
        repeat(leftCount) { index ->
            add(
                CollageTemplateIconRect(
                    x = 0f,
                    y = index * (1f + gap),
                    width = 1f,
                    height = 1f,
                    active = index == 0,
                ),
            )
        }
        // The second column is shifted down by half a tile step.
        repeat(rightCount) { index ->
            add(
                CollageTemplateIconRect(
                    x = 1f + gap,
                    y = index * (1f + gap) + 0.5f * (1f + gap),
                    width = 1f,
                    height = 1f,
                ),
            )
        }
    }
}

@Composable
private fun CollageSpacingFields(state: PresetImageFeatureSession) {
    ImageWorkbenchFieldRow {
        // Shows the stored text, or "0" when nothing is stored yet.
        val borderValue = state.collagePixelText("borderValue", 0f)
        ImageWorkbenchNumberField(
            label = "边框大小",
            value = borderValue,
            onValueChange = { state.updateCollagePixelText("borderValue", it, 48f) },
            modifier = Modifier.weight(1f),
            suffix = "px",
            maxValue = 48.0,
        )
        val gapValue = state.collagePixelText("gapValue", 0f)
        ImageWorkbenchNumberField(
            label = "图片间距",
            value = gapValue,
            onValueChange = { state.updateCollagePixelText("gapValue", it, 32f) },
            modifier = Modifier.weight(1f),
            suffix = "px",
            maxValue = 32.0,
        )
    }
}

private fun PresetImageFeatureSession.collagePixelText(
    key: String,
    defaultValue: Float,
): String = textValues[key] ?: defaultValue.roundToInt().toString()

private fun PresetImageFeatureSession.updateCollagePixelText(
    key: String,
    rawValue: String,
    maxValue: Float,
) {
    // Only digits are kept, so "1a2" becomes "12" and "-5" becomes "5". The number is then
    // clamped, so "60" for the border is stored as "48".
    val digits = rawValue.filter { it.isDigit() }
    // If no digits remain, or the digits overflow Int, toIntOrNull gives null and an empty string
    // is stored.
    textValues[key] = digits.toIntOrNull()?.coerceIn(0, maxValue.roundToInt())?.toString().orEmpty()
}

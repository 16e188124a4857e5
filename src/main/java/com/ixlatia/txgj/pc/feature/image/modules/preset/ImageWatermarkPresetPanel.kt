/*
 * Renders the settings panel for the image-watermark preset. A mode grid switches between a
 * watermark image card and a text field. Below it sit text color swatches with a hex field, size,
 * opacity and rotation number fields, and a tile/position choice. Every edit writes straight into
 * the session's selectedValues, textValues or sliderValues maps under fixed string keys. Each
 * recomposition rereads them through imageWatermarkSettings(), so that derived settings object
 * decides which controls appear. Number fields keep a local text draft that reaches the maps only
 * when it parses within range, on an arrow key, or when focus is lost.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchContext
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchNumberInputMode
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOptionGrid
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTextField
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchTooltip
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Builds one scrolling column of controls for the session; it holds no state of its own beyond the
 * scroll position, and all values come from and go back to the session maps.
 */
@Composable
internal fun ImageWatermarkFeatureInspector(
    state: PresetImageFeatureSession,
    context: ImageWorkbenchContext,
    modifier: Modifier,
) {
    val spacing = txgjPcTokens().layout
    // Mode, tiled flag and image file are read from this derived object, while the field contents
    // below are read from the raw maps, so a control's visibility can follow a normalized value
    // even when the map entry is missing.
    val settings = state.imageWatermarkSettings()
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(bottom = spacing.sectionGap),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Writes the chosen option id under "watermarkMode"; the code below only compares the
        // resulting mode to "image", so every other mode gets the text controls.
        ImageWorkbenchOptionGrid(
            options = imageWatermarkModeOptions,
            selectedId = settings.mode,
            onSelected = { state.selectedValues["watermarkMode"] = it },
            columns = 2,
        )
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Picking a non-blank path in the card also sets the mode to "image", so the mode
            // entry and the stored path stay consistent; clearing the path leaves the mode as it
            // was.
            if (settings.mode == "image") {
                // readable is looked up by the watermark file's content version. It is null when
                // no file is set or no result is recorded for that version.
                PresetReferenceImageCard(
                    label = "水印图片",
                    value = state.textValues["watermarkImagePath"].orEmpty(),
                    onValueChange = { path ->
                        state.textValues["watermarkImagePath"] = path
                        if (path.isNotBlank()) state.selectedValues["watermarkMode"] = "image"
                    },
                    emptyTitle = "选择水印图片",
                    emptyDescription = "支持透明 PNG",
                    modifier = Modifier.fillMaxWidth(),
                    readable = settings.imageFile?.let { state.imageWatermarkSourceReadability[it.contentVersion] },
                    enabled = !context.phase.isBusy && !context.isExecuting,
                )
            } else {
                // Input goes through limitWatermarkLines before it is stored, so a pasted
                // three-line text keeps only its first two lines; maxLines alone would only limit
                // what is displayed.
                ImageWorkbenchTextField(
                    label = "水印文字",
                    value = state.textValues["text"].orEmpty(),
                    onValueChange = { state.textValues["text"] = it.limitWatermarkLines() },
                    placeholder = "默认水印文字",
                    singleLine = false,
                    minLines = 1,
                    maxLines = 2,
                )
            }
            // Image read states are not repeated as an error line here
            state.imageWatermarkValidationError(context)
                ?.takeIf { it != "水印图片读取失败，请重新选择" && it != "正在读取水印图片" }
                ?.let {
                    // The polite live region makes screen readers announce a new validation
                    // message without interrupting current speech.
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    )
                }
        }
        // Hidden in image mode, but the stored "textColor" entry is left untouched and reappears
        // when switching back to text.
        if (settings.mode != "image") {
            ImageWatermarkColorControls(
                value = state.textValues["textColor"].orEmpty(),
                onValueChange = { state.textValues["textColor"] = it },
            )
        }
        // Each of the three fields has weight 1f, so they split the row width equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(spacing.editorOptionGridGap),
            verticalAlignment = Alignment.Top,
        ) {
            // Text and image modes keep separate size keys, so switching modes never carries a
            // text font percentage over to the image size. Because the label also changes, the
            // field's label-keyed remembered draft is reset on each switch.
            val sizeMode = settings.mode != "image"
            ImageWatermarkNumberField(
                label = if (sizeMode) "字号" else "水印大小",
                value = state.sliderValues[if (sizeMode) "textSizePercent" else "imageSizePercent"]
                    ?: if (sizeMode) imageWatermarkDefaultTextSizePercent else imageWatermarkDefaultImageSizePercent,
                defaultValue = if (sizeMode) imageWatermarkDefaultTextSizePercent else imageWatermarkDefaultImageSizePercent,
                valueRange = if (sizeMode) imageWatermarkTextSizePercentRange else imageWatermarkImageSizePercentRange,
                onValueChange = { state.sliderValues[if (sizeMode) "textSizePercent" else "imageSizePercent"] = it },
                suffix = "%",
                modifier = Modifier.weight(1f),
            )
            // A missing map entry shows the default, but nothing is written to the map until the
            // user edits the field.
            ImageWatermarkNumberField(
                label = "不透明度",
                value = state.sliderValues["opacityPercent"] ?: imageWatermarkDefaultOpacityPercent,
                defaultValue = imageWatermarkDefaultOpacityPercent,
                valueRange = imageWatermarkOpacityPercentRange,
                onValueChange = { state.sliderValues["opacityPercent"] = it },
                suffix = "%",
                modifier = Modifier.weight(1f),
            )
            ImageWatermarkNumberField(
                label = "旋转",
                value = state.sliderValues["rotationDegrees"] ?: imageWatermarkDefaultRotationDegrees,
                defaultValue = imageWatermarkDefaultRotationDegrees,
                valueRange = imageWatermarkRotationRange,
                onValueChange = { state.sliderValues["rotationDegrees"] = it },
                suffix = "°",
                modifier = Modifier.weight(1f),
            )
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

        Column(verticalArrangement = Arrangement.spacedBy(spacing.editorOptionGridGap)) {
            // The grid works with string ids, so the boolean is mapped to "true"/"false", and the
            // chosen id is stored as that string under "tiled".
            ImageWorkbenchOptionGrid(
                options = imageWatermarkTileOptions,
                selectedId = if (settings.tiled) "true" else "false",
                onSelected = { state.selectedValues["tiled"] = it },
                columns = 2,
            )
            // Only one of spacing or anchor position applies: tiling repeats across the image,
            // while a single watermark needs an anchor, which falls back to "center" when none is
            // stored.
            if (settings.tiled) {
                ImageWatermarkNumberField(
                    label = "平铺间距",
                    value = state.sliderValues["tileSpacingPercent"] ?: imageWatermarkDefaultTileSpacingPercent,
                    defaultValue = imageWatermarkDefaultTileSpacingPercent,
                    valueRange = imageWatermarkTileSpacingPercentRange,
                    onValueChange = { state.sliderValues["tileSpacingPercent"] = it },
                    suffix = "%",
                )
            } else {
                // Selection goes through the session's selectImageWatermarkPosition rather than
                // writing the "position" entry directly.
                ImageWorkbenchOptionGrid(
                    options = imageWatermarkPositionOptions,
                    selectedId = state.selectedValues["position"] ?: "center",
                    onSelected = { state.selectImageWatermarkPosition(it) },
                    columns = 3,
                )
            }
        }
    }
}

/**
 * Puts a small single-line label, ellipsized when too long, 4dp above the given content; it is
 * shared by the color and number fields.
 */
@Composable
private fun ImageWatermarkField(
    label: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        content()
    }
}

/**
 * Offers preset swatches as a radio-style group next to a free hex field; both paths report
 * through the same onValueChange, so a typed code that matches a preset also highlights that
 * swatch.
 */
@Composable
private fun ImageWatermarkColorControls(
    value: String,
    onValueChange: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val fieldHeight = txgjPcTokens().layout.controlContainerHeight
    ImageWatermarkField(label = "文字颜色") {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                modifier = Modifier.selectableGroup(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Matching ignores case, so a stored "#ffffff" still selects the "#FFFFFF" option.
                imageWatermarkColorOptions.forEach { option ->
                    val selected = value.equals(option.id, ignoreCase = true)
                    ImageWorkbenchTooltip(text = option.title) {
                        Surface(
                            selected = selected,
                            onClick = { onValueChange(option.id) },
                            modifier = Modifier
                                .size(fieldHeight)
                                .semantics {
                                    // Reading out both title and hex code lets assistive
                                    // technology tell apart options whose titles might be similar.
                                    contentDescription = "${option.title} ${option.id}"
                                    role = Role.RadioButton
                                    this.selected = selected
                                },
                            shape = MaterialTheme.shapes.extraSmall,
                            color = if (selected) colors.surfaceVariant else colors.surface,
                            border = BorderStroke(
                                width = 1.dp,
                                color = if (selected) colors.onSurfaceVariant else colors.outlineVariant,
                            ),
                        ) {
                            // For example, id "#FF0000" becomes "FF0000", parses to 0xFF0000, and
                            // OR-ing in 0xFF000000 gives 0xFFFF0000, opaque red.
                            Box(contentAlignment = Alignment.Center) {
                                // Option ids are RGB hex codes; the swatch is drawn fully opaque
                                Surface(
                                    modifier = Modifier.size(18.dp),
                                    shape = MaterialTheme.shapes.extraSmall,
                                    color = Color(0xFF000000 or option.id.removePrefix("#").toLong(16)),
                                    border = BorderStroke(1.dp, colors.outlineVariant),
                                ) {}
                            }
                        }
                    }
                }
            }
            // Uppercasing with Locale.ROOT keeps the result the same under any system locale, and
            // take(7) caps input at the length of "#RRGGBB". For example, "#ff00aa1" is stored as
            // "#FF00AA".
            ImageWorkbenchTextField(
                label = "自定义颜色 · HEX",
                value = value,
                onValueChange = { onValueChange(it.uppercase(Locale.ROOT).take(7)) },
                modifier = Modifier.weight(1f),
                placeholder = "#FFFFFF",
                singleLine = true,
                maxLength = 7,
            )
        }
    }
}

/**
 * Edits a float setting as integer text, keeping a local draft so partial or out-of-range typing
 * does not reach the session until it becomes a valid value.
 */
@Composable
private fun ImageWatermarkNumberField(
    label: String,
    value: Float,
    defaultValue: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    suffix: String,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    // A NaN or infinite value from the caller is replaced with defaultValue before it is shown or
    // compared.
    fun safeFinite(input: Float, fallback: Float): Float =
        if (input.isFinite()) input else fallback
    val safeValue = safeFinite(value, defaultValue)
    // The remembered state is keyed on label, so a field reused under a new label starts from the
    // current value instead of an old draft.
    var draft by remember(label) { mutableStateOf(safeValue.roundToInt().toString()) }
    // Holds the last value this field pushed or accepted, letting the effect below tell an outside
    // change apart from the field's own write coming back.
    var appliedValue by remember(label) { mutableStateOf(safeValue) }
    var focused by remember(label) { mutableStateOf(false) }

    // Follow external value changes without overwriting the text being edited
    LaunchedEffect(safeValue, appliedValue, label) {
        // For example, if the session is reset to 50 while appliedValue is 30, the draft is
        // rewritten to "50"; when the field's own write returns unchanged, the two match and the
        // draft being typed is kept.
        if (safeValue != appliedValue) {
            appliedValue = safeValue
            draft = safeValue.roundToInt().toString()
        }
    }

    // Called when focus is lost. Text that does not parse, or is not finite, falls back to
    // defaultValue, and the result is clamped. With a range of 0..100, "250" commits as 100 and ""
    // commits as the default. onValueChange fires even when the value did not change.
    fun commitDraft() {
        val parsedValue = draft.toFloatOrNull()
        val normalizedValue = (if (parsedValue != null && parsedValue.isFinite()) parsedValue else defaultValue)
            .coerceIn(valueRange.start, valueRange.endInclusive)
        draft = normalizedValue.roundToInt().toString()
        appliedValue = normalizedValue
        onValueChange(normalizedValue)
    }
    ImageWatermarkField(label = label, modifier = modifier) {
        ImageWorkbenchNumberField(
            label = label,
            value = draft,
            onValueChange = { nextDraft ->
                if (!focused) return@ImageWorkbenchNumberField
                draft = nextDraft
                val nextValue = nextDraft.toFloatOrNull()
                if (nextValue != null && nextValue.isFinite() && nextValue in valueRange) {
                    appliedValue = nextValue
                    onValueChange(nextValue)
                }
            },
            modifier = Modifier.onPreviewKeyEvent { event ->
                val delta = when (event.key) {
                    Key.DirectionUp -> 1f
                    Key.DirectionDown -> -1f
                    else -> return@onPreviewKeyEvent false
                }
                // Key-up is ignored so that one press steps once; key-down and its repeats are
                // consumed by returning true.
                if (event.type == KeyEventType.KeyUp) return@onPreviewKeyEvent false
                // The step starts from the draft and not the session value, so unsaved typing is
                // taken into account. With a range of 0..100, draft "100" plus Up stays 100, and
                // draft "abc" steps from the clamped default.
                val parsedValue = draft.toFloatOrNull()
                val currentValue = (if (parsedValue != null && parsedValue.isFinite()) parsedValue else defaultValue)
                    .coerceIn(valueRange.start, valueRange.endInclusive)
                val nextValue = (currentValue + delta).coerceIn(valueRange.start, valueRange.endInclusive)
                draft = nextValue.roundToInt().toString()
                appliedValue = nextValue
                onValueChange(nextValue)
                true
            },
            inputMode = ImageWorkbenchNumberInputMode.Integer,
            minValue = valueRange.start.toDouble(),
            suffix = suffix,
            onFocusChanged = { nextFocused ->
                val loseFocus = focused && !nextFocused
                focused = nextFocused
                if (loseFocus) commitDraft()
            },
        )
    }
}

/**
 * lineSequence splits on \n, \r\n or \r, and the kept lines are rejoined with \n, so "a\r\nb\nc"
 * becomes "a\nb".
 */
private fun String.limitWatermarkLines(): String =
    lineSequence().take(2).joinToString(separator = "\n")

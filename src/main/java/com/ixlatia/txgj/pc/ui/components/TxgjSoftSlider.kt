/*
 * Renders a labelled Material 3 slider with a text readout of its value, arranged either as a
 * stacked block or as a single inline row. The public composable cleans up the range, value and
 * step count and builds a muted color set. It hands all of this to one slider lambda, so both
 * layouts share the same configuration and differ only in the modifier they pass. The private
 * track wraps Material's Slider, asks for focus when a press begins on it, and sets its
 * accessibility text from the label and readout.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * The range, value and step fixes below only shape what is drawn and read out, while onValueChange
 * gets whatever Slider reports within the range it was given.
 */
@Composable
fun TxgjSoftSlider(
    label: String,
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    modifier: Modifier = Modifier,
    steps: Int = 0,
    enabled: Boolean = true,
    valueText: String? = null,
    layout: TxgjSoftSliderLayout = TxgjSoftSliderLayout.Stacked,
    accentColor: Color = MaterialTheme.colorScheme.primary,
    inlineLabelWidth: Dp = TxgjSoftSliderDefaults.InlineLabelWidth,
    inlineValueWidth: Dp = TxgjSoftSliderDefaults.InlineValueWidth,
    inlineTrackWidth: Dp? = null,
) {
    val colorScheme = MaterialTheme.colorScheme
    val typography = MaterialTheme.typography
    val tokens = txgjPcTokens()
    // Only the text readouts use this alpha, because the slider dims itself through the disabled
    // colors below.
    val contentAlpha = if (enabled) 1f else tokens.state.disabledContentAlpha
    // Fall back to a default range when the given one is non-finite or empty.
    val safeRange = valueRange.takeIf {
        // NaN fails every comparison, so a NaN bound also fails this check, and infinities exceed
        // Float.MAX_VALUE. Requiring start < endInclusive rejects reversed ranges and single
        // points such as 5f..5f.
        abs(it.start) <= Float.MAX_VALUE &&
            abs(it.endInclusive) <= Float.MAX_VALUE &&
            it.start < it.endInclusive
    } ?: TxgjSoftSliderDefaults.FallbackRange
    // A NaN or infinite value falls back to the range start, and any other value is clamped, so a
    // value of 12.5f in 0f..10f becomes 10f and the readout shows "10".
    val safeValue = value.takeIf { abs(it) <= Float.MAX_VALUE }
        ?.coerceIn(safeRange.start, safeRange.endInclusive)
        ?: safeRange.start
    // A caller-supplied valueText wins; otherwise the clamped value is rounded half up, so 2.5f
    // shows as "3" and 2.4f as "2".
    val resolvedValueText = valueText ?: safeValue.roundToInt().toString()
    // Zero steps gives a continuous slider, and Material's SliderState rejects negative step
    // counts, so negatives are raised to zero here.
    val safeSteps = steps.coerceAtLeast(0)
    // All tick colors are transparent, so step positions are never drawn even when safeSteps is
    // above zero. The active track uses a translucent accent so only the thumb carries the full
    // accent color.
    val sliderColors = SliderDefaults.colors(
        thumbColor = accentColor,
        activeTrackColor = accentColor.copy(alpha = 0.38f),
        activeTickColor = Color.Transparent,
        inactiveTrackColor = colorScheme.outlineVariant.copy(alpha = 0.34f),
        inactiveTickColor = Color.Transparent,
        disabledThumbColor = colorScheme.onSurfaceVariant.copy(
            alpha = tokens.state.disabledContentAlpha,
        ),
        disabledActiveTrackColor = colorScheme.onSurfaceVariant.copy(alpha = 0.20f),
        disabledActiveTickColor = Color.Transparent,
        disabledInactiveTrackColor = colorScheme.outlineVariant.copy(alpha = 0.20f),
        disabledInactiveTickColor = Color.Transparent,
    )
    // Remembered so it survives recomposition, and passed to both Slider and its thumb so the
    // thumb reacts to the same presses and drags.
    val interactionSource = remember { MutableInteractionSource() }
    // The lambda takes only a modifier, because that is the one thing the two layouts set
    // differently.
    val slider = @Composable { sliderModifier: Modifier ->
        TxgjSoftSliderTrack(
            value = safeValue,
            onValueChange = onValueChange,
            valueRange = safeRange,
            steps = safeSteps,
            enabled = enabled,
            colors = sliderColors,
            interactionSource = interactionSource,
            accessibilityLabel = label,
            accessibilityValue = resolvedValueText,
            modifier = sliderModifier,
        )
    }

    when (layout) {
        TxgjSoftSliderLayout.Stacked -> {
            Column(
                modifier = modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TxgjSoftSliderDefaults.StackedGap),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = label,
                        modifier = Modifier.weight(1f),
                        color = colorScheme.onSurface.copy(alpha = contentAlpha),
                        style = typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    Text(
                        text = resolvedValueText,
                        color = colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                        style = typography.labelMedium,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
                // The track is narrower than the label row, at 84% of the width, and is centered
                // beneath it.
                slider(Modifier.fillMaxWidth(0.84f).align(Alignment.CenterHorizontally))
            }
        }

        TxgjSoftSliderLayout.Inline -> {
            Row(
                modifier = modifier.height(TxgjSoftSliderDefaults.InlineHeight),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(TxgjSoftSliderDefaults.InlineGap),
            ) {
                // With a fixed label width and a fixed value width, inline sliders that use the
                // same widths start and end their tracks at the same horizontal positions.
                Text(
                    text = label,
                    modifier = Modifier.width(inlineLabelWidth),
                    color = colorScheme.onSurfaceVariant.copy(alpha = contentAlpha),
                    style = typography.labelSmall,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                // Without an explicit width, the track's weight takes whatever row width is left
                // after the two fixed-width texts and the gaps.
                slider(
                    if (inlineTrackWidth == null) {
                        Modifier.weight(1f)
                    } else {
                        Modifier.width(inlineTrackWidth)
                    },
                )
                Text(
                    text = resolvedValueText,
                    modifier = Modifier.width(inlineValueWidth),
                    color = accentColor.copy(alpha = contentAlpha),
                    style = typography.labelSmall,
                    textAlign = TextAlign.End,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TxgjSoftSliderTrack(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    enabled: Boolean,
    colors: SliderColors,
    interactionSource: MutableInteractionSource,
    accessibilityLabel: String,
    accessibilityValue: String,
    modifier: Modifier,
) {
    // The same requester goes to resourceManagerRestorableFocus and to the press handler below.
    val focusRequester = remember { FocusRequester() }
    // The thumb and track slots replace Material's defaults with a thumb sized from
    // TxgjSoftSliderDefaults and a track with no stop indicator, no gap around the thumb and
    // square inner corners.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .resourceManagerRestorableFocus(focusRequester)
            // Move focus to the slider as soon as a press starts on it.
            .pointerInput(enabled) {
                // Keying pointerInput on enabled restarts this loop when enabled changes, so the
                // check below never reads a stale value.
                awaitEachGesture {
                    // On the Initial pass this handler sees the press before Slider's own gesture
                    // handling. Passing requireUnconsumed = false lets it react even if the press
                    // was already consumed. It consumes nothing, so dragging still works.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    if (enabled) {
                        focusRequester.requestFocus()
                    }
                }
            }
            .height(TxgjSoftSliderDefaults.TrackHeight)
            .semantics {
                // Screen readers announce the label as the description and the readout text as the
                // state, instead of the raw float.
                contentDescription = accessibilityLabel
                stateDescription = accessibilityValue
            },
        enabled = enabled,
        valueRange = valueRange,
        steps = steps,
        colors = colors,
        interactionSource = interactionSource,
        thumb = {
            SliderDefaults.Thumb(
                interactionSource = interactionSource,
                colors = colors,
                thumbSize = DpSize(TxgjSoftSliderDefaults.ThumbWidth, TxgjSoftSliderDefaults.ThumbHeight),
            )
        },
        track = { sliderState ->
            SliderDefaults.Track(
                sliderState = sliderState,
                colors = colors,
                drawStopIndicator = null,
                thumbTrackGapSize = 0.dp,
                trackInsideCornerSize = 0.dp,
            )
        },
    )
}

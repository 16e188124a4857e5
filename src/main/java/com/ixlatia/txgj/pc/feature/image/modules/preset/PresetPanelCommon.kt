/*
 * Holds shared helpers for preset panels: a section label and conversions between stored fractions
 * and the percent sliders show.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import kotlin.math.round
import kotlin.ranges.ClosedFloatingPointRange

@Composable
internal fun PresetPanelSectionLabel(text: String, modifier: Modifier = Modifier) {
    // The label fills the row and is cut to one line with an ellipsis.
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurface,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/**
 * Rounds to one decimal place, for example 2.46 becomes 25.0 / 10 = 2.5; round sends halves to the
 * even neighbour, so 0.25 gives 0.2.
 */
internal fun Double.oneDecimal(): String =
    (round(this * 10.0) / 10.0).toString()

/**
 * Turns a fraction into a percent, so 0.35 becomes 35.0f.
 */
internal fun Double.toPercentFloat(): Float = (this * 100.0).toFloat()

/**
 * Reverses toPercentFloat and clamps the result, so 150f with range 0.0..1.0 gives 1.0.
 */
internal fun Float.toFraction(range: ClosedFloatingPointRange<Double>): Double =
    (toDouble() / 100.0).coerceIn(range)

internal fun ClosedFloatingPointRange<Double>.toPercentFloatRange(): ClosedFloatingPointRange<Float> =
    start.toPercentFloat()..endInclusive.toPercentFloat()

internal fun ClosedFloatingPointRange<Double>.toFloatRange(): ClosedFloatingPointRange<Float> =
    start.toFloat()..endInclusive.toFloat()

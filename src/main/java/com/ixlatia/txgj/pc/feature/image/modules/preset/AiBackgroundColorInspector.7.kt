package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import kotlin.math.max

// Paints a solid fill when no end colour is given, otherwise a two-colour gradient
// whose layout is chosen by direction.
@Composable
fun AiBackgroundFillPreview(
    start: String,
    end: String? = null,
    direction: String = "vertical",
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(12.dp),
) {
    // Surface clips its content to shape, so the full-size rect takes the rounded corners.
    Surface(modifier = modifier, shape = shape) {
        Canvas(Modifier.fillMaxSize()) {
            if (end == null) {
                drawRect(backgroundComposeColor(start))
            } else {
                val colors = listOf(backgroundComposeColor(start), backgroundComposeColor(end))
                // An unrecognised direction falls back to the vertical gradient. Radial radius is
                // 0.58 of the longer side: 200x100 gives 116, which reaches past the 112 corner
                // distance; in a square the corners lie beyond it and keep the end colour.
                val brush = when (direction) {
                    "horizontal" -> Brush.horizontalGradient(colors, startX = 0f, endX = size.width)
                    "radial" -> Brush.radialGradient(colors, center = center, radius = max(size.width, size.height) * 0.58f)
                    "diagonal_down" -> Brush.linearGradient(colors, start = Offset.Zero, end = Offset(size.width, size.height))
                    "diagonal_up" -> Brush.linearGradient(colors, start = Offset(0f, size.height), end = Offset(size.width, 0f))
                    else -> Brush.verticalGradient(colors, startY = 0f, endY = size.height)
                }
                drawRect(brush)
            }
        }
    }
}

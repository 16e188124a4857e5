/*
 * Draws a saturation/brightness picker for one hue and reports each pick as a
 * saturation/brightness pair in 0..1 through onColorChange. A white-to-hue horizontal gradient is
 * overlaid with a transparent-to-black vertical one, and a ring marks the current saturation (x)
 * and inverted brightness (y). Pointer presses and drags, arrow keys and accessibility actions all
 * become new pairs passed to the callback. The composable keeps no color state, so the caller must
 * pass the new values back in before the marker moves. Drawing and hit testing both call
 * colorPlaneBounds, so they use the same rectangle.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Amount added per key press or accessibility action, on the 0..1 scale, so 100 steps cross the
 * whole plane.
 */
private const val KeyboardColorStep = 0.01f

@Composable
fun AiBackgroundColorPlane(
    hue: Float,
    saturation: Float,
    brightness: Float,
    onColorChange: (Float, Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val tokens = txgjPcTokens()
    val colors = MaterialTheme.colorScheme
    val focusRequester = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // rememberUpdatedState lets the pointerInput(Unit) gesture loop and the key handlers read the
    // latest clamped values without restarting.
    val currentSaturation by rememberUpdatedState(saturation.coerceIn(0f, 1f))
    val currentBrightness by rememberUpdatedState(brightness.coerceIn(0f, 1f))
    val currentOnColorChange by rememberUpdatedState(onColorChange)
    val markerRadius = tokens.layout.featureCardTitleGap / 2
    val markerStroke = tokens.layout.editorActiveCropFrameStrokeWidth
    // The black ring reaches markerRadius + markerStroke from its center, and the border width is
    // added on top, so a marker centered on the plane edge stays inside the surface.
    val markerInset = markerRadius + markerStroke + tokens.layout.editorCropperBorderWidth
    val currentInset by rememberUpdatedState(markerInset)

    // Adds the delta to the current value, clamps the result and reports both values (0.995 + 0.01
    // gives 1.0). It returns true so the key handler marks the event as handled.
    fun adjust(saturationDelta: Float = 0f, brightnessDelta: Float = 0f): Boolean {
        currentOnColorChange(
            (currentSaturation + saturationDelta).coerceIn(0f, 1f),
            (currentBrightness + brightnessDelta).coerceIn(0f, 1f),
        )
        return true
    }

    Surface(
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .onKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Only key-down events get this far. Left and right change saturation, up and down
                // change brightness, and any other key returns false so the event passes on.
                when (event.key) {
                    Key.DirectionLeft -> adjust(saturationDelta = -KeyboardColorStep)
                    Key.DirectionRight -> adjust(saturationDelta = KeyboardColorStep)
                    Key.DirectionUp -> adjust(brightnessDelta = KeyboardColorStep)
                    Key.DirectionDown -> adjust(brightnessDelta = -KeyboardColorStep)
                    else -> false
                }
            }
            .semantics {
                contentDescription = "选色框"
                // Values are rounded to whole percents, so a saturation of 0.456 is read out as
                // 46.
                stateDescription = "饱和度 ${(currentSaturation * 100).roundToInt()}%，明度 ${(currentBrightness * 100).roundToInt()}%"
                customActions = listOf(
                    CustomAccessibilityAction("降低饱和度") { adjust(saturationDelta = -KeyboardColorStep) },
                    CustomAccessibilityAction("提高饱和度") { adjust(saturationDelta = KeyboardColorStep) },
                    CustomAccessibilityAction("降低明度") { adjust(brightnessDelta = -KeyboardColorStep) },
                    CustomAccessibilityAction("提高明度") { adjust(brightnessDelta = KeyboardColorStep) },
                )
            }
            .focusable(),
        shape = MaterialTheme.shapes.small,
        color = colors.surface,
        border = BorderStroke(
            width = if (focused) {
                // A focused picker gets the thicker stroke and the primary color, so keyboard
                // focus is visible.
                tokens.layout.editorActiveCropFrameStrokeWidth
            } else {
                tokens.layout.editorCropperBorderWidth
            },
            color = if (focused) colors.primary else colors.outlineVariant,
        ),
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // The first down selects a color, then the loop follows that same pointer
                    // until it lifts, vanishes or is consumed elsewhere.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // Mouse presses only react to the primary button.
                        if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
                        // Requesting focus on press makes the arrow keys work right after a click.
                        focusRequester.requestFocus()
                        down.consume()
                        selectAt(currentInset, currentOnColorChange, down.position)
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull { it.id == down.id } ?: break
                            if (change.isConsumed) break
                            selectAt(currentInset, currentOnColorChange, change.position)
                            change.consume()
                            // The position where the pointer is released is applied before the
                            // loop ends.
                            if (!change.pressed) break
                        }
                    }
                },
        ) {
            // Bounds are computed in pixels on every draw. Nothing is drawn when the inset leaves
            // no area, which happens when the inset reaches half the shorter side.
            val plane = colorPlaneBounds(size.width, size.height, markerInset.toPx())
            if (plane.width <= 0f || plane.height <= 0f) return@Canvas
            // drawRect with no size fills the whole canvas. Outside the plane the gradients keep
            // their end colors, so the inset margin matches the nearest edge.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(Color.White, Color.hsv(hue.coerceIn(0f, 360f), 1f, 1f)),
                    startX = plane.left,
                    endX = plane.right,
                ),
            )
            // Darkens toward black going down, so the top row is full brightness and the bottom
            // row is black, matching y = 1 - brightness.
            drawRect(
                brush = Brush.verticalGradient(
                    colors = listOf(Color.Transparent, Color.Black),
                    startY = plane.top,
                    endY = plane.bottom,
                ),
            )
            // With left 10, width 200, top 10, height 100, saturation 0.25 and brightness 0.8, the
            // marker sits at (60, 30).
            val markerOffset = Offset(
                plane.left + currentSaturation * plane.width,
                plane.top + (1f - currentBrightness) * plane.height,
            )
            // A black ring twice as thick is drawn under a thinner white one, so the marker shows
            // on both light and dark areas.
            drawCircle(
                color = Color.Black,
                radius = markerRadius.toPx(),
                center = markerOffset,
                style = Stroke(width = markerStroke.toPx() * 2),
            )
            drawCircle(
                color = Color.White,
                radius = markerRadius.toPx(),
                center = markerOffset,
                style = Stroke(width = markerStroke.toPx()),
            )
        }
    }
}

// The inset never exceeds half of the shorter side.
internal fun colorPlaneBounds(width: Float, height: Float, inset: Float): Rect {
    // With width 30, height 20 and inset 14, the inset is clamped to 10, which gives Rect(10, 10,
    // 20, 10) with zero height.
    val clampedInset = min(inset, min(width, height) / 2)
    return Rect(
        left = clampedInset,
        top = clampedInset,
        right = width - clampedInset,
        bottom = height - clampedInset,
    )
}

private fun PointerInputScope.selectAt(
    inset: Dp,
    onColorChange: (Float, Float) -> Unit,
    position: Offset,
) {
    // The bounds match the drawing, so a press maps to the same point the marker is drawn at.
    val plane = colorPlaneBounds(size.width.toFloat(), size.height.toFloat(), inset.toPx())
    if (plane.width <= 0f || plane.height <= 0f) return
    // Reverses the marker mapping: x 60 and y 30 in the plane above give saturation 0.25 and
    // brightness 0.8. Points outside the plane clamp to 0 or 1, so dragging past an edge holds
    // that edge's value.
    onColorChange(
        ((position.x - plane.left) / plane.width).coerceIn(0f, 1f),
        (1f - (position.y - plane.top) / plane.height).coerceIn(0f, 1f),
    )
}

/*
 * Draws two color-picker controls on a Canvas: a square that picks saturation and brightness, and
 * a vertical strip that picks hue. Neither control stores the chosen color. Each one reports a new
 * value through onChange and shows whatever the caller passes back in. Pointer drags, arrow keys
 * and (in the plane) accessibility actions all clamp their result to the valid range before
 * calling onChange. Each control tracks its own focus to draw a stronger outline, and it also
 * forwards focus changes to the caller.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlin.ranges.coerceIn

/**
 * 编辑器颜色选择器的可访问基础控件集合。
 */

internal fun editorPickerColor(color: Color): EditorPickerColor = EditorPickerColor(0f, 0f, 0f, 1f).withColor(color)

/**
 * 饱和度与亮度二维选择区域，支持鼠标、触控、键盘（方向键，Shift 加大步长）
 * 与无障碍自然语言读数。
 */
@Composable
fun EditorColorPlane(
  hue: Float,
  saturation: Float,
  brightness: Float,
  onChange: (saturation: Float, brightness: Float) -> Unit,
  modifier: Modifier = Modifier,
  onFocusChange: (Boolean) -> Unit = {},
) {
  // Pointer down requests focus here, so the arrow keys work straight after a click or touch.
  val focusRequester = remember { FocusRequester() }
  var focused by remember { mutableStateOf(false) }
  // The pointerInput(Unit) block keeps the closure from the first composition, so it reads the
  // callback through these holders to reach the latest one.
  val latestSaturation = rememberUpdatedState(saturation)
  val latestBrightness = rememberUpdatedState(brightness)
  val latestOnChange = rememberUpdatedState(onChange)

  // Adds each delta to the latest value and clamps it to 0..1. For example, saturation 0.95 plus a
  // Shift step of 0.1 gives 1.0. Returning true marks the key event or accessibility action as
  // handled.
  fun adjust(dSaturation: Float = 0f, dBrightness: Float = 0f): Boolean {
    latestOnChange.value(
      (latestSaturation.value + dSaturation).coerceIn(0f, 1f),
      (latestBrightness.value + dBrightness).coerceIn(0f, 1f),
    )
    return true
  }

  Surface(
    modifier = modifier
      .focusRequester(focusRequester)
      .onFocusChanged {
        // This local flag decides the border width and color below.
        focused = it.isFocused
        onFocusChange(it.isFocused)
      }
      .onKeyEvent { event ->
        if (
          event.type != KeyEventType.KeyDown ||
          event.isCtrlPressed || event.isMetaPressed || event.isAltPressed
        ) return@onKeyEvent false
        // One Shift press moves as far as ten plain presses.
        val step = if (event.isShiftPressed) 0.1f else 0.01f
        when (event.key) {
          // Left and right change saturation, and up and down change brightness, matching the
          // drawn plane where brightness grows toward the top.
          Key.DirectionLeft -> adjust(dSaturation = -step)
          Key.DirectionRight -> adjust(dSaturation = step)
          Key.DirectionUp -> adjust(dBrightness = step)
          Key.DirectionDown -> adjust(dBrightness = -step)
          else -> false
        }
      }
      .semantics {
        contentDescription = "颜色区域"
        // Values are read as rounded percentages, so 0.456 is announced as 46%.
        stateDescription = "饱和度 ${(saturation * 100).roundToInt()}%，亮度 ${(brightness * 100).roundToInt()}%"
        // Accessibility actions always use the fine step of 0.01.
        customActions = listOf(
          CustomAccessibilityAction("提高饱和度") { adjust(dSaturation = 0.01f) },
          CustomAccessibilityAction("降低饱和度") { adjust(dSaturation = -0.01f) },
          CustomAccessibilityAction("提高亮度") { adjust(dBrightness = 0.01f) },
          CustomAccessibilityAction("降低亮度") { adjust(dBrightness = -0.01f) },
        )
      }
      .focusable(),
    shape = MaterialTheme.shapes.extraSmall,
    border = BorderStroke(
      width = if (focused) 2.dp else 1.dp,
      color = if (focused) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
    ),
  ) {
    Canvas(
      modifier = Modifier
        .fillMaxSize()
        .pointerInput(Unit) {
          // Maps a pointer position inside the padded area to saturation/brightness.
          fun select(position: Offset) {
            // The same 6dp inset is used for drawing, so a touch at the inset edge maps exactly to
            // 0 or 1 and the indicator circle is not clipped.
            val padding = 6.dp.toPx()
            val width = size.width - 2 * padding
            val height = size.height - 2 * padding
            // This skips mapping when the control is no wider or taller than twice the inset,
            // which would otherwise divide by zero or a negative size.
            if (width <= 0f || height <= 0f) return
            latestOnChange.value(
              ((position.x - padding) / width).coerceIn(0f, 1f),
              (1f - (position.y - padding) / height).coerceIn(0f, 1f),
            )
          }

          awaitEachGesture {
            val down = awaitFirstDown()
            // A mouse press without the primary button starts no drag.
            if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            focusRequester.requestFocus()
            down.consume()
            select(down.position)
            while (true) {
              val event = awaitPointerEvent()
              // Only the first pointer is followed. The loop ends if that pointer disappears,
              // another handler consumed it, or it lifts; the lift position is still applied
              // before the loop stops.
              val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
              if (pointer.isConsumed) break
              select(pointer.position)
              pointer.consume()
              if (!pointer.pressed) break
            }
          }
        },
    ) {
      // Two layers are drawn: white to full hue from left to right, then transparent to black from
      // top to bottom. This leaves the full hue at the top right and black along the bottom.
      val padding = 6.dp.toPx()
      drawRect(
        brush = Brush.horizontalGradient(
          colors = listOf(Color.White, Color.hsv(hue, 1f, 1f)),
          startX = padding,
          endX = size.width - padding,
        ),
      )
      drawRect(
        brush = Brush.verticalGradient(
          colors = listOf(Color.Transparent, Color.Black),
          startY = padding,
          endY = size.height - padding,
        ),
      )
      // Placing the indicator inverts the mapping in select, so a keyboard change and a pointer
      // change land in the same spot.
      val indicator = Offset(
        x = padding + saturation * (size.width - 2 * padding),
        y = padding + (1f - brightness) * (size.height - 2 * padding),
      )
      // A wide black ring sits under a thin white ring, so the indicator stays visible on both
      // light and dark areas.
      drawCircle(Color.Black, 4.dp.toPx(), indicator, style = Stroke(3.dp.toPx()))
      drawCircle(Color.White, 4.dp.toPx(), indicator, style = Stroke(1.5.dp.toPx()))
    }
  }
}

/**
 * 竖向色相滑块：顶部 360°、底部 0°，支持拖动、方向键（Shift 加大步长）与无障碍读数。
 * Material 3 的竖向滑块在这一版本不对外，所以按色相平面的写法自绘。
 */
@Composable
fun EditorHueSlider(
  hue: Float,
  onChange: (Float) -> Unit,
  modifier: Modifier = Modifier,
  onFocusChange: (Boolean) -> Unit = {},
) {
  val focusRequester = remember { FocusRequester() }
  var focused by remember { mutableStateOf(false) }
  val latestHue = rememberUpdatedState(hue)
  val latestOnChange = rememberUpdatedState(onChange)

  // Hue is clamped rather than wrapped, so pressing up at 360 stays at 360.
  fun adjust(delta: Float): Boolean {
    latestOnChange.value((latestHue.value + delta).coerceIn(0f, 360f))
    return true
  }

  Canvas(
    modifier = modifier
      .focusRequester(focusRequester)
      .onFocusChanged {
        focused = it.isFocused
        onFocusChange(it.isFocused)
      }
      .onKeyEvent { event ->
        if (event.type != KeyEventType.KeyDown || event.isCtrlPressed || event.isMetaPressed || event.isAltPressed) return@onKeyEvent false
        // The step is 1 degree, or 10 degrees with Shift.
        val step = if (event.isShiftPressed) 10f else 1f
        when (event.key) {
          Key.DirectionUp -> adjust(step)
          Key.DirectionDown -> adjust(-step)
          else -> false
        }
      }
      .semantics {
        contentDescription = "色相"
        // Only a reading is exposed here; no custom actions are added, unlike in the plane.
        stateDescription = "${hue.roundToInt()} 度"
      }
      .focusable()
      .pointerInput(Unit) {
        // The top edge is 360 and the bottom edge 0.
        fun select(position: Offset) {
          // Guards the division below against a zero-height control.
          if (size.height <= 0) return
          // There is no inset here. For a height of 200, y = 50 gives (1 − 0.25) × 360 = 270.
          latestOnChange.value(((1f - position.y / size.height) * 360f).coerceIn(0f, 360f))
        }
        awaitEachGesture {
          val down = awaitFirstDown()
          if (down.type == PointerType.Mouse && !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
          focusRequester.requestFocus()
          down.consume()
          select(down.position)
          while (true) {
            val event = awaitPointerEvent()
            val pointer = event.changes.firstOrNull { it.id == down.id } ?: break
            if (pointer.isConsumed) break
            select(pointer.position)
            pointer.consume()
            if (!pointer.pressed) break
          }
        }
      },
  ) {
    // There are 37 stops from 360 down to 0 in 10-degree steps. Angle 360 is passed as 0, the same
    // red, so the strip is red at both ends.
    val stops = (0..36).map { index ->
      val angle = 360f - index * 10f
      Color.hsv(if (angle >= 360f) 0f else angle, 1f, 1f)
    }
    drawRect(brush = Brush.verticalGradient(colors = stops))
    // Same mapping as select, so hue 360 puts the thumb at the top and 0 at the bottom.
    val y = (1f - hue / 360f) * size.height
    val thumb = 6.dp.toPx()
    drawRect(
      Color.White,
      topLeft = Offset(0f, (y - thumb / 2).coerceIn(0f, size.height - thumb)),
      size = Size(size.width, thumb),
      style = Stroke((if (focused) 2.dp else 1.dp).toPx()),
    )
  }
}

/*
 * Draws a GIF frame timeline for the canvas toolbar: start and total time labels above a track
 * with a played portion and a marker for the current frame. Frames can be picked by pressing or
 * dragging on the track, where selectFrameAt maps the pointer x to the nearest frame. They can
 * also be stepped with the left and right arrow keys while the track has focus. The timeline keeps
 * no frame state: every change goes out through onSelectFrame and comes back as frameIndex.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlatia.txgj.pc.ui.theme.txgjPcTokens
import kotlin.math.roundToInt

// Empty slot contents; each renders nothing.
@Composable
internal fun GifTimelineEmptySlotFirst() {
}

@Composable
internal fun GifTimelineEmptySlotSecond() {
}

@Composable
internal fun GifTimelineEmptySlotThird() {
}

/**
 * GIF 帧时间线。
 */
@Composable
internal fun RowScope.ImageWorkbenchGifTimeline(
    frameCount: Int,
    totalFrameCount: Int,
    frameIndex: Int,
    frameDurationMillis: Long,
    enabled: Boolean,
    onSelectFrame: (Int) -> Unit,
) {
    val tokens = txgjPcTokens()
    val colorScheme = MaterialTheme.colorScheme
    // With zero or one frame, maxFrameIndex is 0 and frameIndex is clamped into 0..maxFrameIndex.
    val maxFrameIndex = (frameCount - 1).coerceAtLeast(0)
    val safeFrameIndex = frameIndex.coerceIn(0, maxFrameIndex)
    // sliderEnd is at least 1, so the semantics range and the pointer mapping never use an empty
    // range. Example: 5 frames give maxFrameIndex 4 and sliderEnd 4f; 1 frame gives 0 and 1f.
    val sliderEnd = maxFrameIndex.coerceAtLeast(1).toFloat()
    // The total uses totalFrameCount, not frameCount, multiplied by a fixed per-frame duration.
    // Example: 12 frames at 80 ms give 960 ms, shown as "960ms".
    val totalDurationMillis = frameDurationMillis * totalFrameCount
    val totalDurationText = timelineMillisText(totalDurationMillis)

    Surface(
        modifier = Modifier
            .width(CanvasToolbarTimelineWidth)
            .height(CanvasToolbarItemHeight),
        shape = MaterialTheme.shapes.small,
        color = colorScheme.surfaceContainer.copy(alpha = 0.58f),
        contentColor = colorScheme.onSurface,
    ) {
        // 上方一行显示起止时间，下方是可点击、拖动和键盘切帧的时间线轨道。
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = CanvasToolbarTimelineHorizontalPadding,
                    vertical = CanvasToolbarTimelineVerticalPadding,
                ),
            verticalArrangement = Arrangement.spacedBy(CanvasToolbarTimelineLabelTrackGap),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = timelineMillisText(0L),
                    color = colorScheme.onSurfaceVariant.copy(alpha = tokens.state.navigationSecondaryContentAlpha),
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = totalDurationText,
                    color = colorScheme.onSurfaceVariant.copy(alpha = tokens.state.navigationSecondaryContentAlpha),
                    style = MaterialTheme.typography.labelSmall,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The semantics are remembered on the values they read. steps counts the positions
            // between the two ends, so 5 frames with range 0..4 get 3 steps, and one or two frames
            // get 0. The stated total is at least 1 frame.
            val semanticsModifier = remember(safeFrameIndex, frameCount, sliderEnd, maxFrameIndex) {
                Modifier
                    .fillMaxWidth()
                    .height(CanvasToolbarTimelineTrackTouchHeight)
                    .semantics {
                        contentDescription = "GIF 帧时间线"
                        stateDescription = "第 ${safeFrameIndex + 1} 帧，共 ${frameCount.coerceAtLeast(1)} 帧"
                        progressBarRangeInfo = ProgressBarRangeInfo(
                            current = safeFrameIndex.toFloat(),
                            range = 0f..sliderEnd,
                            steps = (maxFrameIndex - 1).coerceAtLeast(0),
                        )
                    }
            }
            // Arrow keys move one frame, clamped at the ends, and only key-down events are
            // handled. Other keys, the disabled state or a single frame leave the event unhandled.
            // The handler is remembered on the current index, so each press steps from the latest
            // frameIndex passed in.
            val keyboardModifier = remember(enabled, frameCount, onSelectFrame, safeFrameIndex, maxFrameIndex) {
                Modifier.onKeyEvent { keyEvent ->
                    if (!enabled || frameCount <= 1 || keyEvent.type != KeyEventType.KeyDown) {
                        return@onKeyEvent false
                    }
                    when (keyEvent.key) {
                        Key.DirectionLeft -> {
                            onSelectFrame((safeFrameIndex - 1).coerceAtLeast(0))
                            true
                        }
                        Key.DirectionRight -> {
                            onSelectFrame((safeFrameIndex + 1).coerceAtMost(maxFrameIndex))
                            true
                        }
                        else -> false
                    }
                }
            }
            // The track can take focus only while enabled, so a disabled timeline cannot receive
            // arrow keys. The hand cursor is shown whatever the state.
            val focusableModifier = semanticsModifier
                .then(keyboardModifier)
                .focusable(enabled)
                .pointerHoverIcon(PointerIcon.Hand)
            // The handler is remembered on every value it reads, and pointerInput is keyed on it.
            // A change in any of these values therefore restarts the gesture loop with fresh
            // values.
            val dragInputHandler = remember(enabled, frameCount, sliderEnd, maxFrameIndex, onSelectFrame) {
                PointerInputEventHandler {
                    // When disabled or with a single frame, the handler returns without waiting
                    // for input, so the track ignores the pointer.
                    if (enabled && frameCount > 1) {
                        awaitEachGesture {
                            // requireUnconsumed = false lets a press that another handler has
                            // already consumed still select a frame.
                            val firstDown = awaitFirstDown(requireUnconsumed = false)
                            var activePointerId = firstDown.id
                            // 按下即选帧，之后跟随拖动点持续选帧，并消费指针事件。
                            selectFrameAt(
                                maxFrameIndex = maxFrameIndex,
                                sliderEnd = sliderEnd,
                                onSelectFrame = onSelectFrame,
                                x = firstDown.position.x,
                            )
                            firstDown.consume()
                            while (true) {
                                val event = awaitPointerEvent()
                                // The drag follows the first pointer. If that pointer is missing
                                // from an event, the drag switches to any other pointer, and it
                                // stops when there are none.
                                val change = event.changes.firstOrNull { it.id == activePointerId } ?: event.changes.firstOrNull()
                                    ?: break
                                // Releasing the tracked pointer ends the drag; the next press
                                // starts a new gesture.
                                if (!change.pressed) break
                                activePointerId = change.id
                                selectFrameAt(
                                    maxFrameIndex = maxFrameIndex,
                                    sliderEnd = sliderEnd,
                                    onSelectFrame = onSelectFrame,
                                    x = change.position.x,
                                )
                                change.consume()
                            }
                        }
                    }
                }
            }
            BoxWithConstraints(
                modifier = focusableModifier
                    .pointerInput(enabled, frameCount, dragInputHandler),
                contentAlignment = Alignment.CenterStart,
            ) {
                // 时间线只画轨道、已播放部分和当前位置标记。
                val markerFraction = if (maxFrameIndex == 0) {
                    0f
                } else {
                    safeFrameIndex.toFloat() / maxFrameIndex.toFloat()
                }
                // The marker is placed within the width minus its own width, so it stays inside
                // the track at fraction 1. Example: a 400dp track at 0.5 gives (400 - 2) × 0.5 =
                // 199dp.
                val markerOffset = (maxWidth - CanvasToolbarTimelineMarkerWidth) * markerFraction
                // 圆点与竖线标记居中对齐，并限制在轨道范围内。
                val markerDotOffset = (markerOffset - (CanvasToolbarTimelineMarkerDotSize - CanvasToolbarTimelineMarkerWidth) / 2)
                    .coerceIn(0.dp, maxWidth - CanvasToolbarTimelineMarkerDotSize)
                // The full-width idle track is centred vertically in the taller touch area.
                Surface(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .fillMaxWidth()
                        .height(CanvasToolbarTimelineTrackHeight),
                    shape = MaterialTheme.shapes.extraSmall,
                    color = colorScheme.surfaceVariant.copy(alpha = tokens.state.editorControlIdleContainerAlpha),
                ) {}
                // The played portion spans from the start to the fraction of the full width, under
                // the marker and dot drawn after it.
                Surface(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(maxWidth * markerFraction)
                        .height(CanvasToolbarTimelineActiveTrackHeight),
                    shape = MaterialTheme.shapes.extraSmall,
                    color = colorScheme.primary.copy(alpha = 0.72f),
                ) {}
                Box(
                    modifier = Modifier
                        .offset(x = markerOffset)
                        .align(Alignment.CenterStart)
                        .width(CanvasToolbarTimelineMarkerWidth)
                        .height(CanvasToolbarTimelineMarkerHeight)
                        .background(
                            color = colorScheme.primary,
                            shape = MaterialTheme.shapes.extraSmall,
                        ),
                )
                // The dot is drawn last so it sits on top, and its surface-coloured ring separates
                // it from the track.
                Surface(
                    modifier = Modifier
                        .offset(x = markerDotOffset)
                        .align(Alignment.CenterStart)
                        .size(CanvasToolbarTimelineMarkerDotSize),
                    shape = CircleShape,
                    color = colorScheme.primary,
                    border = BorderStroke(width = 1.dp, color = colorScheme.surface),
                ) {}
            }
        }
    }
}

private val CanvasToolbarTimelineWidth = 420.dp
private val CanvasToolbarTimelineHorizontalPadding = 10.dp
private val CanvasToolbarTimelineVerticalPadding = 5.dp
private val CanvasToolbarTimelineLabelTrackGap = 2.dp

private val CanvasToolbarTimelineTrackTouchHeight = 12.dp
private val CanvasToolbarTimelineTrackHeight = 4.dp
private val CanvasToolbarTimelineActiveTrackHeight = 3.dp
private val CanvasToolbarTimelineMarkerWidth = 2.dp
private val CanvasToolbarTimelineMarkerHeight = 14.dp
private val CanvasToolbarTimelineMarkerDotSize = 7.dp

/**
 * Times under one second show milliseconds. Under a minute, they show seconds with one truncated
 * decimal, dropped when zero. From a minute up, they show zero-padded minutes and seconds, with
 * seconds truncated. Examples: 960 gives "960ms", 1_050 gives "1s", 2_340 gives "2.3s" and 75_900
 * gives "01:15". Minutes above 99 simply use more digits.
 */
private fun timelineMillisText(millis: Long): String {
    if (millis < 1_000L) return "${millis}ms"
    if (millis < 60_000L) {
        val seconds = millis / 1_000L
        val tenth = (millis % 1_000L) / 100L
        return if (tenth == 0L) "${seconds}s" else "$seconds.${tenth}s"
    }
    val totalSeconds = millis / 1_000L
    val minutes = totalSeconds / 60L
    val seconds = totalSeconds % 60L
    return minutes.toString().padStart(2, '0') + ":" + seconds.toString().padStart(2, '0')
}

/**
 * Maps x across the pointer area's width onto 0..sliderEnd and rounds to the nearest frame. The
 * width is at least 1, so there is never a division by zero, and x outside the area is clamped.
 * Example: width 400, x 250 and sliderEnd 4 give 0.625 × 4 = 2.5, which rounds to frame 3.
 */
private fun AwaitPointerEventScope.selectFrameAt(
    maxFrameIndex: Int,
    sliderEnd: Float,
    onSelectFrame: (Int) -> Unit,
    x: Float,
) {
    val width = size.width.coerceAtLeast(1)
    val progress = (x / width.toFloat()).coerceIn(0f, 1f)
    val rawTargetFrameIndex = progress * sliderEnd
    // 按指针落点四舍五入，选中离落点最近的帧。
    val targetFrameIndex = rawTargetFrameIndex
        .roundToInt()
        .coerceIn(0, maxFrameIndex)
    onSelectFrame(targetFrameIndex)
}

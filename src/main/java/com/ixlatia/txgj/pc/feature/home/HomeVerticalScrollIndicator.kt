/*
 * Draws a short vertical scroll track and thumb for a lazy list, and lets the user scroll that
 * list with the wheel or by dragging over the indicator. The composable reads its thumb position
 * from homeVerticalScrollProgress, which relies on homeVerticalScrollMetrics to estimate position
 * from only the visible items. While a drag is active, a local progress value overrides that
 * estimate so the thumb follows the pointer. homeVerticalScrollInput uses the same list state and
 * sends scroll deltas back through dispatchRawDelta, and a separate public helper picks the
 * indicator's end padding from the available width.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.ui.components.WheelScrollAxis
import com.ixlatia.txgj.pc.ui.components.wheelScrollInput

@Composable
fun HomeVerticalScrollIndicator(
    listState: LazyListState,
    modifier: Modifier = Modifier,
) {
    // When the list cannot scroll in either direction, the function returns before emitting
    // anything, so no track is laid out.
    val needsVerticalScroll = listState.canScrollBackward || listState.canScrollForward
    if (!needsVerticalScroll) return

    val color = MaterialTheme.colorScheme.primary
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered by interactionSource.collectIsHoveredAsState()
    // This is non-null only during a thumb drag. It takes precedence over the list-derived
    // progress so the thumb tracks the pointer rather than the lagging estimate.
    var dragProgress by remember { mutableStateOf<Float?>(null) }
    // The derived state re-reads list layout on each change, but it recomposes readers only when
    // the computed progress actually differs.
    val scrollProgress by remember(listState) {
        derivedStateOf { homeVerticalScrollProgress(listState) }
    }
    val progress = dragProgress ?: scrollProgress
    val density = LocalDensity.current
    // The thumb travels the track length minus its own height: 116dp − 34dp = 82dp, which is 164px
    // at density 2, so progress 0.5 shifts it 82px.
    val thumbTravelPx = with(density) {
        (HomeVerticalScrollTrackHeight - HomeVerticalScrollThumbHeight).toPx()
    }
    val trackWidth by animateDpAsState(
        targetValue = if (isHovered) {
            HomeVerticalScrollTrackHoverWidth
        } else {
            HomeVerticalScrollTrackWidth
        },
        label = "Home vertical scroll track width",
    )
    val trackAlpha by animateFloatAsState(
        targetValue = if (isHovered) 0.26f else 0.14f,
        label = "Home vertical scroll track alpha",
    )
    val thumbAlpha by animateFloatAsState(
        targetValue = if (isHovered) 0.76f else 0.48f,
        label = "Home vertical scroll thumb alpha",
    )

    Box(
        modifier = modifier
            .width(HomeVerticalScrollIndicatorWidth)
            .height(HomeVerticalScrollTrackHeight)
            .hoverable(interactionSource)
            .homeVerticalScrollInput(
                listState = listState,
                thumbTravelPx = thumbTravelPx,
                onDragProgressChange = { dragProgress = it },
                onDragStopped = { dragProgress = null },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The halo sits behind the track and gets a visible alpha only on hover. It occupies
        // layout space either way.
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .width(HomeVerticalScrollHoverHaloWidth)
                .height(HomeVerticalScrollHoverHaloHeight)
                .clip(CircleShape)
                .background(
                    MaterialTheme.colorScheme.surfaceVariant.copy(
                        alpha = if (isHovered) 0.18f else 0f,
                    ),
                ),
        )
        Box(
            modifier = Modifier
                .width(trackWidth)
                .fillMaxHeight()
                .clip(CircleShape)
                .background(color.copy(alpha = trackAlpha)),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .width(trackWidth)
                    .height(HomeVerticalScrollThumbHeight)
                    .graphicsLayer {
                        // The translation is applied in the graphics layer, so moving the thumb
                        // does not change the layout size of the track.
                        translationY = thumbTravelPx * progress
                    }
                    .clip(CircleShape)
                    .background(color.copy(alpha = thumbAlpha)),
            )
        }
    }
}

private fun Modifier.homeVerticalScrollInput(
    listState: LazyListState,
    thumbTravelPx: Float,
    onDragProgressChange: (Float) -> Unit,
    onDragStopped: () -> Unit,
): Modifier {
    // Wheel deltas are passed straight to the list as raw scroll.
    return this
        .wheelScrollInput(
            listState,
            WheelScrollAxis.Vertical,
        ) { deltaPx ->
            listState.dispatchRawDelta(deltaPx)
        }
        .pointerInput(listState, thumbTravelPx) {
            // The drag target is reset whenever the pointerInput block restarts, which happens
            // when the list state or the thumb travel changes.
            var targetProgress = 0f
            // A drag starts from the list's current progress, and each move adds dragAmount
            // divided by the thumb travel, clamped to 0..1. With 164px of travel, a 41px drag adds
            // 0.25. Metrics are recomputed on every move, and only the gap between the target and
            // the current estimated offset is dispatched.
            detectVerticalDragGestures(
                onDragStart = {
                    targetProgress = homeVerticalScrollProgress(listState)
                    onDragProgressChange(targetProgress)
                },
                onDragEnd = { onDragStopped() },
                onDragCancel = { onDragStopped() },
                onVerticalDrag = { change, dragAmount ->
                    val metrics = homeVerticalScrollMetrics(listState)
                    targetProgress = (
                        targetProgress + dragAmount / thumbTravelPx
                    ).coerceIn(0f, 1f)
                    onDragProgressChange(targetProgress)
                    val targetScrolled = metrics.maxScroll * targetProgress
                    val consumed = listState.dispatchRawDelta(targetScrolled - metrics.scrolled)
                    if (consumed != 0f) {
                        // The event is consumed only if the list actually moved, so at either end
                        // the drag is left for other handlers.
                        change.consume()
                    }
                },
            )
        }
}

private fun homeVerticalScrollProgress(listState: LazyListState): Float {
    // The ends are decided by the canScroll flags instead of the estimate. The estimate is capped
    // at 0.96, so the thumb reaches the bottom only when the list truly cannot scroll further.
    if (!listState.canScrollBackward) return 0f
    if (!listState.canScrollForward) return 1f
    return homeVerticalScrollMetrics(listState).progress.coerceIn(0f, 0.96f)
}

// Estimates scrolled distance and content size from the visible items only.
private fun homeVerticalScrollMetrics(listState: LazyListState): HomeVerticalScrollMetrics {
    val layoutInfo = listState.layoutInfo
    val visibleItems = layoutInfo.visibleItemsInfo
    // With no visible items, the result is zero scrolled over a maximum of 1.
    if (visibleItems.isEmpty()) return HomeVerticalScrollMetrics(0f, 1f)

    val firstItem = visibleItems.first()
    val lastItem = visibleItems.last()
    val averageItemSize = (
        visibleItems.sumOf { item -> item.size.toDouble() } / visibleItems.size
    ).toFloat().coerceAtLeast(1f)
    // The stride is the offset spacing between the first and last visible items, and it is never
    // less than the average size. For example, indices 10..14 at offsets −40 and 360 give 400/4 =
    // 100.
    val averageItemStride = (
        if (lastItem.index > firstItem.index) {
            (lastItem.offset - firstItem.offset).toFloat() / (lastItem.index - firstItem.index)
        } else {
            averageItemSize
        }
    ).coerceAtLeast(averageItemSize)
    val viewportSize = (layoutInfo.viewportEndOffset - layoutInfo.viewportStartOffset)
        .toFloat()
        .coerceAtLeast(1f)
    // This is how much of the first visible item has scrolled past the viewport start, for example
    // 40 when its offset is −40.
    val firstItemScrollOffset = (layoutInfo.viewportStartOffset - firstItem.offset)
        .toFloat()
        .coerceAtLeast(0f)
    // Continuing the example: 10 × 100 + 40 = 1040 scrolled. Fifty items give 5000 content, and an
    // 800 viewport leaves a maximum scroll of 4200.
    val estimatedScrolled = firstItem.index * averageItemStride + firstItemScrollOffset
    // The content size is forced to be at least viewport + scrolled + 1, so the maximum scroll
    // always exceeds the estimated scrolled amount and stays positive.
    val estimatedContentSize = (averageItemStride * layoutInfo.totalItemsCount)
        .coerceAtLeast(viewportSize + estimatedScrolled + 1f)
    val estimatedMaxScroll = (estimatedContentSize - viewportSize).coerceAtLeast(1f)

    return HomeVerticalScrollMetrics(
        scrolled = estimatedScrolled.coerceIn(0f, estimatedMaxScroll),
        maxScroll = estimatedMaxScroll,
    )
}

/**
 * These first three values are read only by the end-padding helper below.
 */
private val HomeVerticalScrollIndicatorPreferredEndPadding = 96.dp
private val HomeVerticalScrollIndicatorMinEndPadding = 16.dp
private val HomeVerticalScrollIndicatorContentGap = 32.dp
private val HomeVerticalScrollIndicatorWidth = 20.dp
private val HomeVerticalScrollTrackWidth = 3.dp
private val HomeVerticalScrollTrackHoverWidth = 4.dp
private val HomeVerticalScrollTrackHeight = 116.dp
private val HomeVerticalScrollThumbHeight = 34.dp
private val HomeVerticalScrollHoverHaloWidth = 18.dp
private val HomeVerticalScrollHoverHaloHeight = 128.dp

fun homeVerticalScrollIndicatorEndPadding(availableWidth: Dp): Dp {
    // The side space is half of whatever width exceeds the content width, less the gap and the
    // indicator width, clamped to 16..96dp. A side space of 200dp gives 148dp, which is clamped to
    // 96dp, and 50dp gives −2dp, which becomes 16dp.
    val sideSpace = ((availableWidth - HomeContentMaxWidth) / 2).coerceAtLeast(0.dp)
    val outsideContentEndPadding = sideSpace -
        HomeVerticalScrollIndicatorContentGap -
        HomeVerticalScrollIndicatorWidth
    return outsideContentEndPadding.coerceIn(
        minimumValue = HomeVerticalScrollIndicatorMinEndPadding,
        maximumValue = HomeVerticalScrollIndicatorPreferredEndPadding,
    )
}

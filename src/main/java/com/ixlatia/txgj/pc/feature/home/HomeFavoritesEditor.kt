/*
 * Shows the home screen's favourite features as a grid of cards that can be reordered or removed,
 * while the list and its order live with the caller. Reordering goes through onMoveTo in three
 * ways: a long-press drag that picks a drop target by hit-testing recorded card bounds, the Up and
 * Down arrow keys, and accessibility actions. Removal goes through onRemove. The drag state
 * (dragged code, offset, target) is shared by every card and is reset through stopDrag when a drag
 * ends or is cancelled.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.ui.feature.presentation
import com.ixlatia.txgj.pc.ui.theme.txgjPcWeakBorder
import org.jetbrains.compose.resources.painterResource

@Composable
internal fun HomeFavoritesEditor(
    features: List<AppFeature>,
    onMoveTo: (String, Int) -> Unit,
    onRemove: (String) -> Unit,
) {
    // The drag callbacks live in a pointerInput keyed only on the feature code, so they survive
    // recomposition; reading the list and callback through these wrappers lets a drag that ends
    // after the list changes use the current order.
    val currentFeatures by rememberUpdatedState(features)
    val latestMoveTo by rememberUpdatedState(onMoveTo)
    // Maps each card's code to its bounds in root coordinates and serves as the hit-test table for
    // drop targets.
    val cardBounds = remember { mutableStateMapOf<String, Rect>() }
    // Bounds of the whole grid; a pointer outside it clears the drop target.
    val containerBounds = remember { mutableStateOf(Rect.Zero) }
    val draggedCode = remember { mutableStateOf<String?>(null) }
    val dragOffset = remember { mutableStateOf(Offset.Zero) }
    val targetCode = remember { mutableStateOf<String?>(null) }
    val colorScheme = MaterialTheme.colorScheme

    // The state above is remembered before this check, so it stays in the composition while the
    // list is empty.
    if (features.isEmpty()) {
        Text("点击下方功能添加收藏", modifier = Modifier.padding(vertical = 16.dp), color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        return
    }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        val columns = adaptiveColumnCapacity(maxWidth, features.size)
        val cardWidth = cardWidthFor(maxWidth, columns)

        // The row width and item count per row come from the computed column count, so every full
        // row holds exactly columns cards.
        FlowRow(
            modifier = Modifier
                .width(featureRowWidth(columns, cardWidth))
                .onGloballyPositioned { containerBounds.value = it.boundsInRoot() },
            horizontalArrangement = Arrangement.spacedBy(FeatureGridGap),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            maxItemsInEachRow = columns,
        ) {
            features.forEachIndexed { index, feature ->
                key(feature.code) {
                    // Dropping the entry when a card leaves composition keeps removed cards from
                    // being hit as drop targets.
                    DisposableEffect(feature.code) {
                        onDispose { cardBounds.remove(feature.code) }
                    }
                    val interactionSource = remember { MutableInteractionSource() }
                    val focused by interactionSource.collectIsFocusedAsState()
                    val isDragging = draggedCode.value == feature.code
                    val isDropTarget = draggedCode.value != null &&
                        !isDragging &&
                        targetCode.value == feature.code
                    // This is -1 while nothing is dragged, but isDropTarget is false then, so the
                    // indicator never reads it.
                    val draggedIndex = features.indexOfFirst { it.code == draggedCode.value }
                    val focusManager = LocalFocusManager.current
                    val removeFocused = remember { mutableStateOf(false) }

                    // Bounds are not recorded for the card being dragged, so its entry keeps its
                    // resting position and serves as the drag origin.
                    val modifier = Modifier
                        .weight(1f)
                        .onGloballyPositioned { coordinates ->
                            if (!isDragging) cardBounds[feature.code] = coordinates.boundsInRoot()
                        }
                        .zIndex(if (isDragging) 1f else 0f)
                        .graphicsLayer {
                            // The dragged card moves only in the draw layer, leaving the layout
                            // and other cards in place. zIndex above keeps it drawn over its
                            // siblings.
                            translationX = if (isDragging) dragOffset.value.x else 0f
                            translationY = if (isDragging) dragOffset.value.y else 0f
                        }
                        .drawWithContent {
                            drawContent()
                            // Drop indicator on the side where the dragged card will land.
                            if (isDropTarget) {
                                // The line goes on the left edge when the target sits before the
                                // dragged card and on the right edge otherwise. For example, when
                                // card 3 is dragged over card 1 the line is at x = 0, and when it
                                // is dragged over card 5 the line is at the right edge.
                                val x = if (index < draggedIndex) 0f else size.width
                                drawLine(
                                    color = colorScheme.primary,
                                    start = Offset(x, 5.dp.toPx()),
                                    end = Offset(x, size.height - 5.dp.toPx()),
                                    strokeWidth = 2.dp.toPx(),
                                )
                            }
                        }
                        .pointerHoverIcon(PointerIcon.Hand)
                        .pointerInput(feature.code) {
                            // A drag starts only after a long press, so a short tap or click does
                            // not move a card.
                            detectDragGesturesAfterLongPress(
                                onDragStart = {
                                    draggedCode.value = feature.code
                                    dragOffset.value = Offset.Zero
                                    targetCode.value = null
                                },
                                onDragEnd = {
                                    val target = targetCode.value
                                    val targetIndex = currentFeatures.indexOfFirst { it.code == target }
                                    if (target != null && targetIndex >= 0) {
                                        // A target that has left the list gives index -1 and
                                        // causes no move. The state is then cleared whether or not
                                        // a move happened, and targetCode has to be read before
                                        // that reset.
                                        latestMoveTo(feature.code, targetIndex)
                                    }
                                    stopDrag(draggedCode, dragOffset, targetCode)
                                },
                                onDragCancel = { stopDrag(draggedCode, dragOffset, targetCode) },
                                onDrag = { change, amount ->
                                    change.consume()
                                    dragOffset.value += amount
                                    val origin = cardBounds[feature.code] ?: return@detectDragGesturesAfterLongPress
                                    val pointer = origin.center + dragOffset.value
                                    targetCode.value = if (containerBounds.value.contains(pointer)) {
                                        // The pointer is estimated as the resting card's centre
                                        // plus the accumulated drag. For example, a centre of
                                        // (100, 50) plus a drag of (120, 0) tests (220, 50). The
                                        // first other card containing that point becomes the
                                        // target.
                                        cardBounds.entries
                                            .firstOrNull { (code, bounds) -> code != feature.code && bounds.contains(pointer) }
                                            ?.key
                                    } else {
                                        // Dragging outside the grid clears the target, so
                                        // releasing there moves nothing.
                                        null
                                    }
                                },
                            )
                        }
                        .onPreviewKeyEvent { event ->
                            if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                            // Only key-down arrows are handled, and each moves the card one place.
                            // Preview handling also catches arrows while the card's remove button
                            // holds focus. Moves past either end, other keys and key-up events
                            // return false and pass on.
                            when {
                                event.key == Key.DirectionUp && index > 0 -> onMoveTo(feature.code, index - 1)
                                event.key == Key.DirectionDown && index < features.lastIndex -> onMoveTo(feature.code, index + 1)
                                else -> return@onPreviewKeyEvent false
                            }
                            // Returning true consumes the arrow key so it does not also move
                            // focus.
                            true
                        }
                        .semantics {
                            contentDescription = "${feature.presentation.displayName}，拖动调整收藏顺序"
                            val actions = mutableListOf<CustomAccessibilityAction>()
                            // The earlier and later actions are offered only when such a move
                            // exists, so the first card has no earlier action and the last has no
                            // later one.
                            if (index > 0) actions += CustomAccessibilityAction("前移") { onMoveTo(feature.code, index - 1); true }
                            if (index < features.lastIndex) actions += CustomAccessibilityAction("后移") { onMoveTo(feature.code, index + 1); true }
                            customActions = actions
                        }
                        .focusable(interactionSource = interactionSource)

                    // A focused card gets a higher-tone background, and the card being dragged
                    // gets a shadow.
                    Surface(
                        modifier = modifier,
                        shape = MaterialTheme.shapes.medium,
                        color = if (focused) colorScheme.surfaceContainerHigh else colorScheme.surface,
                        border = txgjPcWeakBorder(),
                        shadowElevation = if (isDragging) 3.dp else 0.dp,
                    ) {
                        Row(
                            modifier = Modifier
                                .padding(start = 8.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.DragIndicator, null, modifier = Modifier.size(16.dp), tint = colorScheme.outline)
                            Image(
                                painter = painterResource(feature.presentation.iconRes),
                                contentDescription = null,
                                modifier = Modifier.padding(start = 6.dp).size(22.dp),
                            )
                            Text(
                                text = feature.presentation.displayName,
                                modifier = Modifier.weight(1f).padding(horizontal = 10.dp),
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // Lowering the minimum interactive size lets the button stay at 36dp
                            // without the larger default touch-target padding.
                            CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 36.dp) {
                                // When the button itself holds focus, focus moves to the next
                                // element before removal, so it is not lost along with the card
                                // that is about to leave composition.
                                IconButton(
                                    onClick = {
                                        if (removeFocused.value) focusManager.moveFocus(FocusDirection.Next)
                                        onRemove(feature.code)
                                    },
                                    modifier = Modifier
                                        .size(36.dp)
                                        .onFocusChanged { removeFocused.value = it.hasFocus },
                                    colors = IconButtonDefaults.iconButtonColors(contentColor = colorScheme.error),
                                ) {
                                    Icon(Icons.Outlined.Close, contentDescription = "移除收藏：${feature.presentation.displayName}", modifier = Modifier.size(16.dp))
                                }
                            }
                        }
                    }
                }
            }

            // Fills the last row so the cards keep their width.
            repeat((columns - features.size % columns) % columns) {
                Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Returns all three drag states to idle. Both drag end and drag cancel call it, which clears the
 * dragged card's translation, shadow and z-order along with any drop indicator.
 */
internal fun stopDrag(
    draggedCode: MutableState<String?>,
    dragOffset: MutableState<Offset>,
    targetCode: MutableState<String?>,
) {
    draggedCode.value = null
    dragOffset.value = Offset.Zero
    targetCode.value = null
}

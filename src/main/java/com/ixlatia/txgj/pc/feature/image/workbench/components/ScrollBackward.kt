/*
 * Animates the list back three items from the first visible one, clamped at 0. For example, first
 * visible 2 scrolls to 0.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollBackward(listState: LazyListState) {
    val target = (listState.firstVisibleItemIndex - 3).coerceAtLeast(0)
    listState.animateScrollToItem(target)
}

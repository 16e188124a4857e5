/*
 * Animates three items forward from the first visible one, capped at the last index of
 * sourceFiles. With 5 files and first visible 3, the target is 4, not 6.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.lazy.LazyListState

import java.io.File

internal suspend fun scrollForward(listState: LazyListState, sourceFiles: List<File>) {
    val target = (listState.firstVisibleItemIndex + 3).coerceAtMost(sourceFiles.lastIndex)
    listState.animateScrollToItem(target)
}

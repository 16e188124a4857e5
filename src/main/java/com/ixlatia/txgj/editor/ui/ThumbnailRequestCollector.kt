/*
 * Passes each emitted list to whatever callback requestThumbnails holds at emit time, cut to its
 * first 64 entries.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class ThumbnailRequestCollector(
    private val requestThumbnails: State<(List<String>) -> Unit>
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        requestThumbnails.value(value.take(64))
    }
}

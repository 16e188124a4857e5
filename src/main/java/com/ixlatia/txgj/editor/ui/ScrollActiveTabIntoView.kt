/*
 * Scrolls the tab strip as little as needed so the active tab, treated as a fixed-width slot at
 * its list index, lies fully inside the viewport.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableIntState

internal suspend fun scrollActiveTabIntoView(
    documents: List<EditorDocumentTab>,
    tabWidth: Int,
    tabScroll: ScrollState,
    tabViewport: MutableIntState,
    activeDocumentId: String,
) {
    if (tabViewport.intValue <= 0) return
    // An unknown active id falls back to index 0.
    val activeIndex = documents.indexOfFirst { it.id == activeDocumentId }.coerceAtLeast(0)
    val itemStart = activeIndex * tabWidth
    val itemEnd = itemStart + tabWidth
    when {
        itemStart < tabScroll.value -> tabScroll.scrollTo(itemStart)
        // With index 3, tab width 100 and a 250 viewport, the tab ends at 400, so the strip
        // scrolls to 150.
        itemEnd > tabScroll.value + tabViewport.intValue ->
            tabScroll.scrollTo((itemEnd - tabViewport.intValue).coerceAtLeast(0))
    }
}

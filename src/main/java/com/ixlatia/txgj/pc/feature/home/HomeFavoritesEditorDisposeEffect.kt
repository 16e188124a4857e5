/*
 * Compose disposal hook that removes one feature's entry, keyed by its code, from a shared bounds
 * map.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

import com.ixlatia.txgj.pc.core.feature.AppFeature

private class HomeFavoritesEditorDisposeEffect(
    private val bounds: SnapshotStateMap<String, Rect>,
    private val feature: AppFeature,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing a code that has no entry leaves the map unchanged.
        bounds.remove(feature.code)
    }
}

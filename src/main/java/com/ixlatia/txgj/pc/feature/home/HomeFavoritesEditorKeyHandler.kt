/*
 * Moves one favorite a single position with Alt+Left or Alt+Right through onMoveTo.
 */
package com.ixlatia.txgj.pc.feature.home

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.ixlatia.txgj.pc.core.feature.AppFeature

private class HomeFavoritesEditorKeyHandler(
    private val feature: AppFeature,
    private val index: Int,
    private val features: List<AppFeature>,
    private val onMoveTo: (String, Int) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-ups and keys without Alt are reported as not handled.
        if (event.type != KeyEventType.KeyDown || !event.isAltPressed) return false
        val delta = when (event.key) {
            Key.DirectionLeft -> -1
            Key.DirectionRight -> 1
            else -> return false
        }
        val targetIndex = index + delta
        // At an end, such as index 0 with Left giving -1, nothing moves, but the key is still
        // reported as handled.
        if (targetIndex in features.indices) {
            onMoveTo(feature.code, targetIndex)
        }
        return true
    }
}

package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable

// Empty slot content; renders nothing.
@Composable
internal fun ColorControlsEmptySlot() {
}

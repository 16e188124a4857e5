package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable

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

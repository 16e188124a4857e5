package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun CancelIcon() {
    // Size is left at the default, unlike the 18dp icons in the image info buttons.
    Icon(
        Icons.Outlined.Close,
        contentDescription = "取消",
    )
}

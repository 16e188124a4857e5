package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes 18dp in total: a 14dp icon plus 2dp padding on each side, because padding is applied
 * before size.
 */
@Composable
internal fun BillingHintIcon() {
    Icon(
        imageVector = Icons.Outlined.Info,
        contentDescription = "积分说明，悬停查看",
        modifier = Modifier.padding(2.dp).size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f),
    )
}

@file:JvmName("RecordsUiAtomsKt")

package com.ixlatia.txgj.pc.feature.records

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlatia.txgj.pc.core.record.RecordStatus

@Composable
internal fun StatusTag(status: RecordStatus) {
    val colors = MaterialTheme.colorScheme
    val (background, foreground) = when {
        // Success is matched first, so it keeps tertiary colors even if isIssue() also holds for
        // it.
        status == RecordStatus.Success -> colors.tertiaryContainer to colors.onTertiaryContainer
        status.isIssue() -> colors.errorContainer to colors.onErrorContainer
        else -> colors.surfaceVariant to colors.onSurfaceVariant
    }
    // contentColor becomes the Text's default color, so the Text needs no explicit color.
    Surface(shape = MaterialTheme.shapes.small, color = background, contentColor = foreground) {
        Text(text = status.label, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), style = MaterialTheme.typography.bodySmall)
    }
}

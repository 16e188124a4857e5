package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.SaveAlt
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The RowScope receiver means this is only callable inside a Row, such as a button's content slot.
 */
@Composable
internal fun RowScope.CopyButtonContent() {
    // The description is null because the Text label beside it already names the action.
    Icon(Icons.Outlined.ContentCopy, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("复制")
}

/**
 * This uses the same 18dp icon and 8dp gap as the copy button, so the two stay aligned.
 */
@Composable
internal fun RowScope.ExportButtonContent() {
    Icon(Icons.Outlined.SaveAlt, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("导出")
}

@Composable
internal fun CloseInfoIcon() {
    // A spoken description is needed because this icon has no visible label.
    Icon(Icons.Outlined.Close, contentDescription = "关闭图片信息")
}

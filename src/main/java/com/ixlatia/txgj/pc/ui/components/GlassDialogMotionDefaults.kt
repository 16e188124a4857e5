/*
 * Holds motion values for glass dialogs, here an 8 dp vertical panel offset.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.unit.dp

object GlassDialogMotionDefaults {
    val PanelOffsetY = 8.dp
}

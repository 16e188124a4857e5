/*
 * Registers a dispose-only effect that, when this composable leaves composition, clears the exit
 * guard and resets the busy flag.
 */
package com.ixlatia.txgj.pc.feature.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun EditorExitGuardEffect(
    onExitGuardChange: (EditorExitState?) -> Unit,
    onBusyChange: (Boolean) -> Unit
) {
    DisposableEffect(Unit) { onDispose { onExitGuardChange(null); onBusyChange(false) } }
}

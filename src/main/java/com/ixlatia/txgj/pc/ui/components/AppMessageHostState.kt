/*
 * Wraps a SnackbarHostState so that callers show typed messages. Each message becomes an
 * AppMessageVisuals with no action, no dismiss button and a short duration. The type goes with the
 * visuals so the snackbar renderer can read it.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarVisuals

class AppMessageHostState(
    internal val snackbarHostState: SnackbarHostState,
) {
    suspend fun showMessage(
        message: String,
        type: AppMessageType,
    ) {
        // Suspends until this snackbar is dismissed or times out.
        snackbarHostState.showSnackbar(AppMessageVisuals(message = message, type = type))
    }
}

internal data class AppMessageVisuals(
    override val message: String,
    val type: AppMessageType,
) : SnackbarVisuals {
    override val actionLabel: String? = null
    override val withDismissAction: Boolean = false
    override val duration: SnackbarDuration = SnackbarDuration.Short
}

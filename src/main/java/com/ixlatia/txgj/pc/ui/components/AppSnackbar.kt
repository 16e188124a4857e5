/*
 * Shows app messages as compact snackbar toasts whose icon and tint depend on the message type. A
 * parent creates the state with rememberAppMessageHostState, provides it through
 * LocalAppMessageHost, and places AppMessageHost to display it. The host passes each snackbar to
 * AppToastSnackbar, which reads the type from the snackbar's visuals.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Error
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Reading this local with no provider throws through error(), so an ancestor must provide the
 * remembered state before any descendant reads it.
 */
val LocalAppMessageHost = staticCompositionLocalOf<AppMessageHostState> {
    error("LocalAppMessageHost is not provided")
}

@Composable
fun rememberAppMessageHostState(): AppMessageHostState {
    // Having no keys, remember keeps one SnackbarHostState across recompositions, so queued
    // messages survive. A new state is made only when this call leaves and re-enters composition.
    return remember {
        AppMessageHostState(snackbarHostState = SnackbarHostState())
    }
}

@Composable
fun AppMessageHost(
    state: AppMessageHostState,
    modifier: Modifier = Modifier,
) {
    // SnackbarHost shows the current snackbar of the host state one at a time and renders each
    // with AppToastSnackbar instead of the default Material snackbar.
    SnackbarHost(
        hostState = state.snackbarHostState,
        modifier = modifier,
        snackbar = { data -> AppToastSnackbar(data) },
    )
}

@Composable
private fun AppToastSnackbar(snackbarData: SnackbarData) {
    val type = snackbarData.messageType
    // The width is held between 260 and 480 dp, and the container uses neutral surface colors, so
    // only the icon tint signals the message type.
    Snackbar(
        modifier = Modifier.widthIn(min = 260.dp, max = 480.dp),
        shape = MaterialTheme.shapes.small,
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = type.icon(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = type.accentColor(),
            )
            Text(
                text = snackbarData.visuals.message,
                modifier = Modifier.padding(start = 9.dp),
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

// Plain snackbar visuals carry no type and are shown as info.
private val SnackbarData.messageType: AppMessageType
    get() = (visuals as? AppMessageVisuals)?.type ?: AppMessageType.Info

@Composable
private fun AppMessageType.accentColor(): Color {
    val colors = MaterialTheme.colorScheme
    // This `when` has no else branch, so a new message type fails to compile until it gets a color
    // here and an icon in icon().
    return when (this) {
        AppMessageType.Info -> colors.primary
        AppMessageType.Success -> colors.tertiary
        AppMessageType.Warning -> colors.secondary
        AppMessageType.Error -> colors.error
    }
}

/**
 * Unlike accentColor, this needs no theme access, so it is not composable.
 */
private fun AppMessageType.icon(): ImageVector {
    return when (this) {
        AppMessageType.Info -> Icons.Outlined.Info
        AppMessageType.Success -> Icons.Outlined.CheckCircle
        AppMessageType.Warning -> Icons.Outlined.Warning
        AppMessageType.Error -> Icons.Outlined.Error
    }
}

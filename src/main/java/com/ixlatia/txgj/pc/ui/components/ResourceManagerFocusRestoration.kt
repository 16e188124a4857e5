/*
 * Attaches a focus requester to a control and, when a restoration state is provided through the
 * composition local, registers it while composed and reports its focus changes.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged

internal val LocalResourceManagerFocusRestoration =
    staticCompositionLocalOf<ResourceManagerFocusRestorationState?> { null }

@Composable
internal fun Modifier.resourceManagerRestorableFocus(
    requester: FocusRequester
): Modifier {
    val restoration = LocalResourceManagerFocusRestoration.current
    // Keyed on both values, so a new state or requester unregisters the old pair before
    // registering the new one.
    DisposableEffect(restoration, requester) {
        restoration?.register(requester)
        onDispose { restoration?.unregister(requester) }
    }

    return this
        .focusRequester(requester)
        .onFocusChanged { state -> restoration?.updateFocus(requester, state.isFocused) }
}

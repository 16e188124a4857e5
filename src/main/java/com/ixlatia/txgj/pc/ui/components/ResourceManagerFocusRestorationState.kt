/*
 * Registration and focus reports come from the composable modifier, and callers pair capture with
 * a later restore.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester

/**
 * Tracks the mounted manager controls and which of them has focus, and only
 * restores a control that is still mounted.
 */
internal class ResourceManagerFocusRestorationState {
    private val mountedControls = mutableSetOf<FocusRequester>()
    private var focusedControl: FocusRequester? = null

    fun register(requester: FocusRequester) {
        mountedControls.add(requester)
    }

    fun unregister(requester: FocusRequester) {
        mountedControls.remove(requester)
        updateFocus(requester, focused = false)
    }

    fun updateFocus(requester: FocusRequester, focused: Boolean) {
        // A lost-focus event from another control leaves the current entry in place, so the order
        // of two controls' events does not matter.
        if (focused) focusedControl = requester
        else if (focusedControl === requester) focusedControl = null
    }

    fun capture(): FocusRequester? =
        focusedControl?.takeIf { it in mountedControls }

    /**
     * Returns false for null, an unregistered requester, or a failed focus request.
     */
    fun restore(requester: FocusRequester?): Boolean =
        requester?.takeIf { it in mountedControls }?.requestFocus(FocusDirection.Enter) == true
}

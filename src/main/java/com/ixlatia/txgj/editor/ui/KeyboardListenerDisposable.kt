/*
 * Tears down non-text keyboard handling when a Compose effect is disposed: it clears the shared
 * flag and held-key state, unregisters both AWT listeners from the focus manager, then disposes
 * the input.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.beans.PropertyChangeListener
import java.util.concurrent.atomic.AtomicBoolean

internal class KeyboardListenerDisposable(
    private val nonTextInputActive: AtomicBoolean,
    private val focusManager: KeyboardFocusManager,
    private val releaseListener: KeyEventDispatcher,
    private val windowFocusListener: PropertyChangeListener,
    private val nonTextInput: EditorCanvasInput,
    private val heldNonTextKeyCode: MutableState<Int?>,
    private val nonTextFocusOwner: MutableState<Any?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Cleared before the listeners are removed, so any code checking this flag treats non-text
        // input as off from this point on.
        nonTextInputActive.set(false)
        heldNonTextKeyCode.value = null
        nonTextFocusOwner.value = null
        focusManager.removeKeyEventDispatcher(releaseListener)
        // Removal must name the same "focusOwner" property the listener was registered under, or
        // AWT leaves it attached.
        focusManager.removePropertyChangeListener("focusOwner", windowFocusListener)
        nonTextInput.dispose()
    }
}

/*
 * Suspends input methods on the SkiaLayer holding keyboard focus while the canvas is marked
 * focused and focus is inside the given window, then re-enables them afterwards. Focus-owner
 * changes and setCanvasFocused both lead to updateComponent, which either claims a layer or
 * releases the current one through restore.
 */
package com.ixlatia.txgj.editor.ui

import java.awt.Component
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.beans.PropertyChangeListener
import javax.swing.SwingUtilities
import org.jetbrains.skiko.SkiaLayer

/** 画布获得焦点时，暂停焦点所在 SkiaLayer 的输入法；多个实例共享同一 SkiaLayer 时按引用计数恢复。 */
class EditorCanvasInput(private val window: Window?, private val includeOwnedWindows: Boolean = false) {
    /**
     * The listener is added and removed on this one manager, which is captured at construction.
     */
    private val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
    private var canvasFocused = false
    private var suspended: Component? = null
    private val focusListener = PropertyChangeListener { updateComponent() }

    fun attach() {
        focusManager.addPropertyChangeListener("focusOwner", focusListener)
        updateComponent()
    }

    fun setCanvasFocused(focused: Boolean) {
        canvasFocused = focused
        updateComponent()
    }

    /** Stops following focus changes and gives input methods back; attach() may follow again. */
    fun detach() {
        focusManager.removePropertyChangeListener("focusOwner", focusListener)
        restore()
    }

    /** A list or other non-text control keeps input methods off while it holds focus. */
    fun bindTextFieldState(enabled: Boolean, focused: Boolean) = setCanvasFocused(enabled && focused)

    /** Recording a shortcut takes raw keys, so input methods stay off until it ends. */
    fun beginShortcutCapture() = setCanvasFocused(true)

    fun endShortcutCapture() = setCanvasFocused(false)

    /**
     * Unlike detach, this also clears canvasFocused, so a later attach stays idle until
     * setCanvasFocused(true) is called.
     */
    fun dispose() {
        focusManager.removePropertyChangeListener("focusOwner", focusListener)
        canvasFocused = false
        restore()
    }

    private fun updateComponent() {
        if (!canvasFocused) return restore()
        val focused = focusManager.focusOwner ?: return restore()
        val focusedWindow = SwingUtilities.getWindowAncestor(focused)
        // Example: focus in a dialog owned by window fails the identity check. It passes only with
        // includeOwnedWindows, by walking the owner chain from the dialog to window.
        val allowed = window != null && (focusedWindow === window || includeOwnedWindows && generateSequence(focusedWindow) { it.owner }.any { it === window })
        if (!allowed) return restore()
        // This finds the nearest SkiaLayer at or above the focus owner. When there is none, a
        // layer already held stays suspended.
        val layer = generateSequence(focused) { it.parent }.filterIsInstance<SkiaLayer>().firstOrNull() ?: return
        // Without this check, restore would release the same layer and claim it again, briefly
        // re-enabling its input methods.
        if (suspended === layer) return
        restore()
        suspended = layer
        synchronized(owners) {
            val holders = owners.getOrPut(layer) { linkedSetOf() }
            // add is false for a repeat holder, and only the first holder disables input methods.
            // E.g. A claims L: {A}, disabled. B claims L: {A, B}. A restores: {B}, still off. B
            // restores: empty, re-enabled.
            if (holders.add(this) && holders.size == 1) layer.enableInputMethods(false)
        }
    }

    private fun restore() {
        val layer = suspended ?: return
        suspended = null
        synchronized(owners) {
            val holders = owners[layer] ?: return
            holders -= this
            if (holders.isEmpty()) {
                owners -= layer
                layer.enableInputMethods(true)
            }
        }
    }

    private companion object {
        private val owners = linkedMapOf<Component, MutableSet<EditorCanvasInput>>()
    }
}

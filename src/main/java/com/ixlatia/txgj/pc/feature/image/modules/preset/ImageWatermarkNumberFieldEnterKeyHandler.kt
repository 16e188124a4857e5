/*
 * Turns Enter in a number field into a commit. Used as a key-event predicate, it hands commitDraft
 * the field's default, range, change callback, text draft and last applied value, and reports
 * Enter as handled.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlin.ranges.ClosedFloatingPointRange

// Commits the draft on Enter key-down and consumes every Enter event.
internal class ImageWatermarkNumberFieldEnterKeyHandler(
    private val defaultValue: Float,
    private val valueRange: ClosedFloatingPointRange<Float>,
    private val onValueChange: (Float) -> Unit,
    private val draftState: MutableState<String>,
    private val appliedValueState: MutableState<Float>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Other keys return false and continue to normal handling.
        if (event.key != Key.Enter) return false
        // Enter key-up also reaches this point but does not commit, so one press commits once.
        if (event.type == KeyEventType.KeyDown) {
            commitDraft(defaultValue, valueRange, onValueChange, draftState, appliedValueState)
        }
        return true
    }
}

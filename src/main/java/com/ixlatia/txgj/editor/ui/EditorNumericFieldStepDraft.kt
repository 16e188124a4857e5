/*
 * Packages everything a numeric field's step action needs into a function taking a direction and a
 * fine flag. Step size, range, commit-on-edit flag, current value, commit callback and the shared
 * draft, dirty, hint and publication states are all captured once at construction.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.ranges.ClosedFloatingPointRange

internal class EditorNumericFieldStepDraft(
    private val step: Double,
    private val range: ClosedFloatingPointRange<Float>,
    private val commitOnEdit: Boolean,
    private val value: Float,
    private val onCommit: (Float) -> Unit,
    private val draft: MutableState<String>,
    private val decimals: Int,
    private val hintSuppressed: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val validityCallback: State<(Boolean) -> Unit>,
    private val lastPublished: MutableState<Float>,
) : (Int, Boolean) -> Unit {
    /**
     * Only direction and fine vary per call. The value is a snapshot, so a new instance is needed
     * once the field's value changes, or steps start from the old value.
     */
    override fun invoke(direction: Int, fine: Boolean) {
        stepNumericDraft(
            step,
            range,
            commitOnEdit,
            value,
            onCommit,
            draft,
            decimals,
            hintSuppressed,
            dirty,
            validityCallback,
            lastPublished,
            direction,
            fine,
        )
    }
}

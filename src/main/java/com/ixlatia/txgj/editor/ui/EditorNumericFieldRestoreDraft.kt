/*
 * Packages the state a numeric field needs to restore its draft, so the restore action can be
 * passed as a plain no-argument function.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.material3.TooltipState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class EditorNumericFieldRestoreDraft(
    private val tooltipState: TooltipState,
    private val value: Float,
    private val hintSuppressed: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val lastPublished: MutableState<Float>,
    private val decimals: Int,
    private val draft: MutableState<String>,
    private val validityCallback: State<(Boolean) -> Unit>,
) : () -> Unit {
    /**
     * Each call forwards the same captured arguments to restoreNumericDraft. Value and decimals
     * are fixed at construction, while the MutableState and State holders are the very objects the
     * caller passed in.
     */
    override fun invoke() {
        restoreNumericDraft(
            tooltipState,
            value,
            hintSuppressed,
            dirty,
            lastPublished,
            decimals,
            draft,
            validityCallback,
        )
    }
}

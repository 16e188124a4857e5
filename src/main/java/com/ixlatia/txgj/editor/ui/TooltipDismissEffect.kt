/*
 * Dismisses the given tooltip state when the owning effect is disposed.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.material3.TooltipState
import androidx.compose.runtime.DisposableEffectResult

internal class TooltipDismissEffect(private val tooltip: TooltipState) : DisposableEffectResult {
    override fun dispose() = tooltip.dismiss()
}

/*
 * Sealed set of motion choices for a glass dialog panel: two fixed variants and one carrying an
 * optional origin offset.
 */
package com.ixlatia.txgj.pc.ui.components

import androidx.compose.ui.geometry.Offset

sealed class GlassDialogPanelMotionSpec {
    object Fade : GlassDialogPanelMotionSpec()

    object Default : GlassDialogPanelMotionSpec()

    data class FromOrigin(
        val origin: Offset?,
    ) : GlassDialogPanelMotionSpec()
}

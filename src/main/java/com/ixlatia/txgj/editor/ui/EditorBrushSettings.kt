/*
 * Groups brush size, opacity and softness into one value with structural equality.
 */
package com.ixlatia.txgj.editor.ui

internal data class EditorBrushSettings(
    val size: Float,
    val opacity: Float,
    val softness: Float,
)

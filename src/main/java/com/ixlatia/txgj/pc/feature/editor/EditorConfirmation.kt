/*
 * Titled prompt with confirm and cancel actions, where cancel defaults to doing nothing.
 */
package com.ixlatia.txgj.pc.feature.editor

internal data class EditorConfirmation(
    val title: String,
    val text: String,
    val confirm: () -> Unit,
    val cancel: () -> Unit = {},
)

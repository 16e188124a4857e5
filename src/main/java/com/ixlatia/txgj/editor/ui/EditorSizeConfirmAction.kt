/*
 * Wraps a width-and-height confirm callback and the two text field states as a no-argument
 * function, so invoking it forwards all three to confirmEditorSize.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorSizeConfirmAction(
  private val onConfirm: (width: Int, height: Int) -> Unit,
  private val widthState: MutableState<TextFieldValue>,
  private val heightState: MutableState<TextFieldValue>,
) : () -> Unit {
  override fun invoke() {
    confirmEditorSize(onConfirm, widthState, heightState)
  }
}

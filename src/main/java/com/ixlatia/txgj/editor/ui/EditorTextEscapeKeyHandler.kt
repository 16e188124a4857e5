/*
 * Maps an Escape key press to onDismiss, unless the dialog is busy or isComposing reports a field
 * composing.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

internal class EditorTextEscapeKeyHandler(
  private val busy: Boolean,
  private val onDismiss: () -> Unit,
  private val textState: MutableState<TextFieldValue>,
  private val fontSizeState: MutableState<TextFieldValue>,
  private val textColorState: MutableState<TextFieldValue>,
  private val fontQueryState: MutableState<TextFieldValue>,
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // An Escape key-down is always reported as handled, even when dismissal is skipped, so the
    // press counts as consumed while busy or composing. Every other event returns false.
    return if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
      if (!busy && !isComposing(textState, fontSizeState, textColorState, fontQueryState)) {
        onDismiss()
      }
      true
    } else {
      false
    }
  }
}

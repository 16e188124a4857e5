/*
 * Packages the busy flag, font list, placement position, optional initial spec and the dialog's
 * text field and font family states into a no-argument function. Invoking it passes each captured
 * value unchanged to confirmEditorText, the same call the Enter key handler makes.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.input.TextFieldValue

import com.ixlatia.txgj.editor.EditorTextSpec

/**
 * busy and fonts are plain values fixed at construction, so a new instance is needed to see their
 * later values, while the MutableState fields are read when invoked.
 */
internal class EditorTextConfirmAction(
  private val busy: Boolean,
  private val fonts: List<String>,
  private val onConfirm: (EditorTextSpec) -> Unit,
  private val position: Offset,
  private val initial: EditorTextSpec?,
  private val textState: MutableState<TextFieldValue>,
  private val fontSizeState: MutableState<TextFieldValue>,
  private val textColorState: MutableState<TextFieldValue>,
  private val fontQueryState: MutableState<TextFieldValue>,
  private val familyState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    confirmEditorText(
      busy = busy,
      fonts = fonts,
      onConfirm = onConfirm,
      position = position,
      initial = initial,
      textState = textState,
      fontSizeState = fontSizeState,
      textColorState = textColorState,
      fontQueryState = fontQueryState,
      familyState = familyState,
    )
  }
}

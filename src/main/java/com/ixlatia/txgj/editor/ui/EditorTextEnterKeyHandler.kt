/*
 * Handles key events for the text dialog, turning Ctrl+Enter or Meta+Enter into the same
 * confirmEditorText call the confirm action makes. It returns true only when it confirmed, so
 * plain Enter and every other key are left unhandled.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.ixlatia.txgj.editor.EditorTextSpec

internal class EditorTextEnterKeyHandler(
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
) : (KeyEvent) -> Boolean {
  override fun invoke(event: KeyEvent): Boolean {
    // All conditions must hold: isComposing reports no field composing, the event is a key press
    // rather than a release, the key is Enter or NumPadEnter, Ctrl or Meta is held, and Alt is
    // not. For example, Ctrl+Alt+Enter fails the last test and returns false.
    return if (
      !isComposing(textState, fontSizeState, textColorState, fontQueryState) &&
      event.type == KeyEventType.KeyDown &&
      (event.key == Key.Enter || event.key == Key.NumPadEnter) &&
      (event.isCtrlPressed || event.isMetaPressed) &&
      !event.isAltPressed
    ) {
      // busy is passed through rather than checked here, so confirmEditorText gets every press
      // that passes the tests above.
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
      // Returning true reports the event as handled once confirmation was attempted.
      true
    } else {
      false
    }
  }
}

/*
 * A suspend function object that asks the captured FocusRequester for focus each time it is
 * invoked.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

internal class EditorTextFocusRequest(
  private val focus: FocusRequester,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    focus.requestFocus()
  }
}

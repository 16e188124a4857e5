/*
 * Rebuilds the text preview for a spec: it clears the previous preview and error, waits briefly,
 * rasterizes on a background dispatcher, then stores either the image or the failure message.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.runtime.MutableState

import com.ixlatia.txgj.editor.EditorTextSpec
import com.ixlatia.txgj.editor.RasterizedEditorText

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal class EditorTextPreviewEffect(
  private val previewSpec: EditorTextSpec?,
  private val previewState: MutableState<RasterizedEditorText?>,
  private val previewErrorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Clearing both states first means a null spec leaves no stale preview or error behind.
    previewState.value = null
    previewErrorState.value = null
    if (previewSpec == null) return

    // Debounce before rendering the preview off the main thread.
    delay(150)
    val result = withContext(Dispatchers.Default) {
      EditorTextRasterizeResult(previewSpec).invoke(this)
    }
    // A failure whose message is null leaves the error state null, the same as no error.
    result.onSuccess { previewState.value = it }
      .onFailure { previewErrorState.value = it.message }
  }
}

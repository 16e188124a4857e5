/*
 * Runs rasterizeEditorText for one spec and wraps the outcome in a Result, so a thrown exception
 * becomes a failure value instead of propagating to the caller.
 */
package com.ixlatia.txgj.editor.ui

import com.ixlatia.txgj.editor.EditorTextSpec
import com.ixlatia.txgj.editor.RasterizedEditorText
import com.ixlatia.txgj.editor.rasterizeEditorText

import kotlinx.coroutines.CoroutineScope

internal class EditorTextRasterizeResult(
  private val previewSpec: EditorTextSpec,
) : suspend (CoroutineScope) -> Result<RasterizedEditorText> {
  override suspend fun invoke(scope: CoroutineScope): Result<RasterizedEditorText> {
    val spec = previewSpec
    return runCatching {
      rasterizeEditorText(spec)
    }
  }
}

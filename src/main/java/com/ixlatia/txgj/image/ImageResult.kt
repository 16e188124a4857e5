/*
 * Immutable outcome of one image conversion: paths, success flag, timing, error text, engine and
 * optional preview.
 */
package com.ixlatia.txgj.image

import java.nio.file.Path

data class ImageResult(
    private val sourceFile: Path,
    val outputFile: Path?,
    val success: Boolean,
    private val elapsedMillis: Long,
    val errorMessage: String? = null,
    val engine: ImageEngineKind,
    val previewFile: Path? = null,
)

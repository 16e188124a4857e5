/*
 * Outcome of a native image job: success, output path, elapsed time and optional error.
 */
package com.ixlatia.txgj.image.nativebridge

import java.nio.file.Path

data class NativeImageResult(
    val success: Boolean,
    val outputFile: Path?,
    val elapsedMillis: Long,
    val errorMessage: String? = null
)

/*
 * Exports a bitmap with no engine processing. It encodes the bitmap, writes the bytes with DPI
 * metadata taken from the source file, and wraps the written path as the result, checking that the
 * session is still current between each step.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.graphics.ImageBitmap

import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest

import java.io.File
import java.nio.file.Path

import org.jetbrains.skia.EncodedImageFormat

private suspend fun processCropOnly(
    request: ImageWorkbenchProcessRequest,
    bitmap: ImageBitmap,
    format: EncodedImageFormat,
    output: Path,
    extension: String,
    source: File,
): WorkbenchProcessedOutput {
    request.ensureSessionCurrent()
    val bytes = encodeForWorkbenchExport(bitmap, 0.92f, format)
    request.ensureSessionCurrent()
    writeWithDpiMetadata(
        output,
        bytes,
        extension,
        source,
    )
    // This check runs after the write too, so a stale session never reports the file it just
    // wrote.
    request.ensureSessionCurrent()
    return WorkbenchProcessedOutput(output.toFile())
}

/*
 * Writes encoded image bytes to the output path once DPI metadata chosen by extension and source
 * has been added, all on the IO dispatcher.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun writeWithDpiMetadata(
    output: Path,
    bytes: ByteArray,
    extension: String,
    source: File,
): Path = withContext(Dispatchers.IO) {
    // With no options, Files.write creates or truncates the target, and the path it returns
    // becomes the function's result.
    Files.write(output, bytes.withWorkbenchDpiMetadata(extension, source))
}

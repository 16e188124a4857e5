/*
 * Places a processed file at its output path. JPEG or PNG bytes may be rewritten with workbench
 * DPI metadata; otherwise the file is moved unchanged through the mutex-guarded reserved-output
 * move.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.sync.Mutex
import kotlin.io.path.extension

internal suspend fun writeProcessedOutput(
    output: Path,
    request: ImageWorkbenchProcessRequest,
    processed: Path,
    sourcePath: Path,
    engineRequest: ImageRequest,
    outputFileMutex: Mutex,
    inheritSourceDpi: Boolean
) {
    val requestedExtension = output.extension.lowercase()
    // Filename and DPI changes are excluded. An upper-case extension such as "PNG" still qualifies
    // because it is lowercased first.
    if (requestedExtension in setOf("jpg", "jpeg", "png") &&
        request.feature != AppFeature.CHANGE_FILENAME &&
        request.feature != AppFeature.CHANGE_DPI
    ) {
        val processedBytes = Files.readAllBytes(processed)
        // The source file is passed only when inheritSourceDpi is set; a missing or non-numeric
        // "dpi" parameter gives a null target.
        val orientationAwareBytes = processedBytes.withWorkbenchDpiMetadata(
            extension = output.extension,
            source = sourcePath.toFile().takeIf { inheritSourceDpi },
            targetDpi = engineRequest.parameters["dpi"]?.toIntOrNull()
        )
        // The same array comes back when no metadata was applied; the file is then moved unchanged.
        if (orientationAwareBytes !== processedBytes) {
            Files.write(output, orientationAwareBytes)
            // The processed file is deleted here because this branch replaces the move.
            Files.delete(processed)
            return
        }
    }
    moveToReservedOutput(
        mutex = outputFileMutex,
        source = processed,
        output = output
    )
}

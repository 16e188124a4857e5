/*
 * Finishes one engine result. After a session check, it writes the processed file to its output
 * path on the IO dispatcher, checks the session again, then moves the preview file beside the
 * output and returns both files in a WorkbenchProcessedOutput. The write and the preview move
 * share one output-file mutex.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.image.ImageRequest
import com.ixlatia.txgj.image.ImageResult
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal suspend fun LocalImageEngineOutputProcessor.processSingleImageEngineResultOutput(
    request: ImageWorkbenchProcessRequest,
    output: Path,
    processor: LocalImageEngineOutputProcessor,
    outputFileMutex: Mutex,
    result: ImageResult,
    processed: Path,
    sourcePath: Path,
    engineRequest: ImageRequest,
    inheritSourceDpi: Boolean
): WorkbenchProcessedOutput {
    // The session check comes first, so the write below is reached only after it returns.
    request.ensureSessionCurrent()
    withContext(Dispatchers.IO) {
        writeProcessedOutput(
            output = output,
            request = request,
            processed = processed,
            sourcePath = sourcePath,
            engineRequest = engineRequest,
            outputFileMutex = outputFileMutex,
            inheritSourceDpi = inheritSourceDpi
        )
    }
    // The session is checked again because the write can take time; the preview move also receives
    // the check to run itself.
    request.ensureSessionCurrent()
    // createdOriginalName holds the processed file's name only for CHANGE_FILENAME and is null for
    // every other feature.
    return WorkbenchProcessedOutput(
        outputFile = output.toFile(),
        previewFile = processor.movePreviewFile(
            outputFileMutex = outputFileMutex,
            outputDirectory = request.outputDirectory.toPath(),
            outputFile = output,
            previewFile = result.previewFile,
            ensureSessionCurrent = request.ensureSessionCurrent
        ),
        createdOriginalName = processed.fileName.toString()
            .takeIf { request.feature == AppFeature.CHANGE_FILENAME }
    )
}

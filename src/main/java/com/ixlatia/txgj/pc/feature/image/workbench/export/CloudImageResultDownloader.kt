/*
 * Fetches a processing result through a shared cache and copies it into a newly reserved output
 * file for an image workbench request. The cached file comes from CloudResultCache; a name is then
 * reserved in the request's output directory under the caller's mutex, and the bytes are copied on
 * the IO dispatcher. The request's session check runs before the cache lookup, is handed to both
 * the cache and the reservation, and runs again around the copy.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import com.ixlatia.txgj.pc.core.network.AppResult
import com.ixlatia.txgj.pc.core.network.FileTransferGateway
import com.ixlatia.txgj.pc.core.record.ProcessingRecord
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.support.CloudResultCache
import java.io.File
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

internal class CloudImageResultDownloader(
    private val fileTransferGateway: FileTransferGateway
) {
    suspend fun download(
        record: ProcessingRecord,
        resultUrl: String,
        request: ImageWorkbenchProcessRequest,
        source: File?,
        outputFileMutex: Mutex
    ): AppResult<File> {
        request.ensureSessionCurrent()
        val downloadResult = CloudResultCache.getOrDownload(
            record,
            resultUrl,
            fileTransferGateway,
            request.ensureSessionCurrent
        )
        // A cache error returns at once, before any output file is reserved, so there is nothing
        // to clean up.
        val file = when (downloadResult) {
            is AppResult.Error -> return downloadResult
            is AppResult.Success -> downloadResult.data
        }
        val extension = file.extension
        // Without a source file, name the output after a generic image of the downloaded type.
        val sourceFilePath = source?.toPath() ?: Path.of("image.$extension")
        val outputPath = reserveNamedOutputFile(
            outputFileMutex,
            request.outputDirectory.toPath(),
            sourceFilePath,
            extension,
            request.feature.outputNameTag(),
            request.outputNamePrefix,
            request.outputNameSuffix,
            0,
            ensureSessionCurrent = request.ensureSessionCurrent
        )
        try {
            request.ensureSessionCurrent()
            // The options omit CREATE, so the copy writes only into the file the reservation
            // already made, truncating it, and fails if that file is missing.
            withContext(Dispatchers.IO) {
                file.toPath().inputStream().use { input ->
                    outputPath.outputStream(
                        StandardOpenOption.WRITE,
                        StandardOpenOption.TRUNCATE_EXISTING
                    ).use { output ->
                        input.copyTo(output)
                    }
                }
            }
            // If this session check fails after the copy, control still reaches the catch, so the
            // finished file is deleted rather than returned.
            request.ensureSessionCurrent()
        } catch (error: Throwable) {
            // Release the reserved output when the copy did not complete.
            outputPath.deleteReservedOutput()
            throw error
        }
        return AppResult.Success(outputPath.toFile())
    }
}

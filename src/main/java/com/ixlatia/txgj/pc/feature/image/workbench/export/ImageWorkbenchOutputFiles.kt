/*
 * Reserves unique output files, fills them with processed or converted images, and deletes them
 * again when a write fails. A name is claimed under a caller-supplied mutex by creating an empty
 * placeholder, and writers then move, copy or write into that existing path. Any failure inside
 * withWorkbenchOutputRollback deletes the placeholder. The ensureSessionCurrent callbacks run
 * before and after each blocking step, so an exception from them stops the work between steps. Two
 * feature sets decide whether a save request keeps the processed output and its name.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.export

import androidx.compose.ui.graphics.ImageBitmap
import com.ixlatia.txgj.pc.core.feature.AppFeature
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchProcessRequest
import com.ixlatia.txgj.pc.feature.image.workbench.ImageWorkbenchSaveProcessedRequest
import com.ixlatia.txgj.pc.foundation.platform.DesktopFileManager
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

/**
 * The mutex is held for the whole claim, so callers sharing it are serialized. Files.createFile
 * fails when the path exists, which makes the claim atomic on disk as well; on that failure the
 * loop asks nextAvailablePath again.
 */
private suspend fun reserveAvailableOutputFile(
    mutex: Mutex,
    outputDirectory: Path,
    fileName: String,
    ensureSessionCurrent: suspend () -> Unit,
): Path = mutex.withLock {
    ensureSessionCurrent()
    var reserved: Path? = null
    try {
        withContext(Dispatchers.IO) {
            Files.createDirectories(outputDirectory)
            // Claim a unique name by creating the file; retry when another writer got there first.
            while (reserved == null) {
                // Lets cancellation end the retry loop, which would otherwise spin while every
                // candidate name is taken.
                currentCoroutineContext().ensureActive()
                val path = DesktopFileManager.nextAvailablePath(outputDirectory, fileName)
                try {
                    Files.createFile(path)
                    reserved = path
                } catch (_: FileAlreadyExistsException) {
                }
            }
        }
        // A check that fails here still reaches the catch below, which removes the empty
        // placeholder just created.
        ensureSessionCurrent()
        // The loop only exits once reserved is set, so this never throws in practice.
        checkNotNull(reserved)
    } catch (throwable: Throwable) {
        // reserved is still null when the failure came before any createFile succeeded, so there
        // is nothing to delete.
        reserved?.deleteReservedOutput()
        throw throwable
    }
}

/**
 * The output already exists as a placeholder, so REPLACE_EXISTING is required. When the atomic
 * move is refused, the bytes are copied instead.
 */
internal suspend fun moveToReservedOutput(
    mutex: Mutex,
    source: Path,
    output: Path,
) {
    mutex.withLock {
        withContext(Dispatchers.IO) {
            try {
                Files.move(
                    source,
                    output,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                copyIntoReservedOutput(source, output)
            } catch (_: UnsupportedOperationException) {
                copyIntoReservedOutput(source, output)
            } catch (_: FileAlreadyExistsException) {
                copyIntoReservedOutput(source, output)
            }
        }
    }
}

/**
 * Opens the output without CREATE, so the reserved file must still exist. The source is deleted
 * only after the copy completes; if copying throws, the source is left in place.
 */
private fun copyIntoReservedOutput(source: Path, output: Path) {
    Files.newInputStream(source).use { input ->
        Files.newOutputStream(
            output,
            StandardOpenOption.WRITE,
            StandardOpenOption.TRUNCATE_EXISTING,
        ).use { sink ->
            input.copyTo(sink)
        }
    }
    Files.delete(source)
}

internal suspend fun Path.deleteReservedOutput() {
    // NonCancellable lets cleanup run even in a cancelled caller, and runCatching swallows delete
    // errors so the caller's original exception is the one rethrown.
    withContext(Dispatchers.IO + NonCancellable) {
        runCatching { Files.deleteIfExists(this@deleteReservedOutput) }
    }
}

internal suspend fun deleteTemporaryDirectory(directory: Path) {
    // Same cleanup guarantees as deleteReservedOutput, applied to a whole directory tree.
    withContext(Dispatchers.IO + NonCancellable) {
        runCatching { DesktopFileManager.deleteTreeIfExists(directory) }
    }
}

internal suspend fun reserveProcessedOutputFile(
    mutex: Mutex,
    outputDirectory: Path,
    fileName: String,
    ensureSessionCurrent: suspend () -> Unit,
): Path {
    // A blank name falls back to a fixed default instead of reaching nextAvailablePath empty.
    val safeFileName = fileName.ifBlank { "txgj-image.png" }
    return reserveAvailableOutputFile(mutex, outputDirectory, safeFileName, ensureSessionCurrent)
}

/**
 * Non-PNG sources are decoded and re-encoded at quality 0.92 with DPI metadata added; PNG sources
 * are copied byte for byte over the placeholder.
 */
suspend fun writeSavedProcessedFile(
    source: File,
    output: Path,
    ensureSessionCurrent: suspend () -> Unit = {},
    onOutputWritten: () -> Unit = {},
) {
    ensureSessionCurrent()
    val sourceExtension = source.extension.lowercase(Locale.ROOT)
    if (sourceExtension != "png") {
        val bytes = withContext(Dispatchers.Default) {
            // use closes both the Skia Image and the encoded Data, and a null encoding result
            // becomes an error.
            Image.makeFromEncoded(source.readBytes()).use { image ->
                image.encodeToData(
                    WorkbenchEncodedImageFormat,
                    0.92f.encodingQualityPercent(),
                )?.use { encodedData -> encodedData.bytes } ?: error("保存格式转换失败")
            }
        }
        ensureSessionCurrent()
        withContext(Dispatchers.IO) {
            Files.write(output, bytes.withWorkbenchDpiMetadata("png", source))
            // Runs right after the write and before the final session check, so the callback fires
            // even if that check then throws.
            onOutputWritten()
        }
        ensureSessionCurrent()
        return
    }
    withContext(Dispatchers.IO) {
        Files.copy(source.toPath(), output, StandardCopyOption.REPLACE_EXISTING)
        onOutputWritten()
    }
    ensureSessionCurrent()
}

/**
 * createDirectories succeeds when the directory already exists, and the final check confirms a
 * directory is present after the second session check.
 */
internal suspend fun prepareOutputDirectory(
    directory: File,
    ensureSessionCurrent: suspend () -> Unit,
) {
    ensureSessionCurrent()
    withContext(Dispatchers.IO) {
        Files.createDirectories(directory.toPath())
    }
    ensureSessionCurrent()
    check(directory.isDirectory) { "输出目录不可用" }
}

internal fun ImageWorkbenchSaveProcessedRequest.shouldPreserveProcessedOutput(): Boolean =
    feature in PreservedProcessedOutputFeatures

internal fun ImageWorkbenchSaveProcessedRequest.shouldPreserveProcessedOutputName(): Boolean =
    feature in PreservedProcessedOutputNameFeatures

/**
 * Save requests whose feature is in this set keep their processed output.
 */
private val PreservedProcessedOutputFeatures: Set<AppFeature> = setOf(
    AppFeature.IMAGE_EDITOR,
    AppFeature.CHANGE_SIZE,
    AppFeature.PHOTO_SHEET,
    AppFeature.COMPRESSION,
    AppFeature.FORMAT_CONVERT,
    AppFeature.MODIFY_RESOLUTION,
    AppFeature.MODIFY_PIXEL,
    AppFeature.CHANGE_DPI,
    AppFeature.CHANGE_FILENAME,
    AppFeature.IMAGE_PRINT,
    AppFeature.IMAGE_TO_PDF,
    AppFeature.PDF_TO_IMAGE,
    AppFeature.GIF_MAKER,
    AppFeature.TEXT_EXTRACT,
    AppFeature.IMAGE_WATERMARK,
    AppFeature.CIRCLE_IMAGE,
    AppFeature.IMAGE_COLLAGE,
    AppFeature.IMAGE_FILTER,
    AppFeature.IMAGE_CROP,
)

/**
 * Both features here also appear in the preserved-output set.
 */
private val PreservedProcessedOutputNameFeatures: Set<AppFeature> = setOf(
    AppFeature.IMAGE_EDITOR,
    AppFeature.CHANGE_FILENAME,
)

/**
 * The bitmap is built before any file exists, so a crop failure leaves nothing behind. Example:
 * source photo.jpg gives a temp file named photo-<random>.png, and a blank base name gives
 * image-<random>.png.
 */
suspend fun writeCroppedTempInput(
    request: ImageWorkbenchProcessRequest,
    source: File,
    tempDirectory: Path,
): Path {
    request.ensureSessionCurrent()
    val bitmap = createCroppedBitmap(request, source)
    val tempInput = withContext(Dispatchers.IO) {
        Files.createTempFile(tempDirectory, source.nameWithoutExtension.ifBlank { "image" } + "-", ".png")
    }
    // Encoding errors, write errors or a failed session check delete the temp file before the
    // exception propagates.
    return tempInput.withWorkbenchOutputRollback {
        request.ensureSessionCurrent()
        val bytes = withContext(Dispatchers.Default) {
            CroppedBitmapEncoder(bitmap).encode()
        }
        request.ensureSessionCurrent()
        withContext(Dispatchers.IO) {
            Files.write(tempInput, bytes)
        }
        request.ensureSessionCurrent()
        tempInput
    }
}

/**
 * Builds the file name from the request's prefix, suffix and feature tag, then reserves it in the
 * request's output directory.
 */
suspend fun reserveOutputFile(
    mutex: Mutex,
    sourceFile: Path,
    request: ImageWorkbenchProcessRequest,
    extension: String,
    sourceIndex: Int,
): Path {
    val outputDirectory = request.outputDirectory.toPath()
    return reserveNamedOutputFile(
        mutex = mutex,
        outputDirectory = outputDirectory,
        sourceFile = sourceFile,
        extension = extension,
        operationTag = request.feature.outputNameTag(),
        outputNamePrefix = request.outputNamePrefix,
        outputNameSuffix = request.outputNameSuffix,
        sourceIndex = sourceIndex,
        ensureSessionCurrent = request.ensureSessionCurrent,
    )
}

/**
 * pageNumber is null for single-page sources and is passed through to the name builder for
 * per-page output.
 */
suspend fun reserveNamedOutputFile(
    mutex: Mutex,
    outputDirectory: Path,
    sourceFile: Path,
    extension: String,
    operationTag: String,
    outputNamePrefix: String,
    outputNameSuffix: String,
    sourceIndex: Int,
    pageNumber: Int? = null,
    ensureSessionCurrent: suspend () -> Unit = {},
): Path {
    val source = sourceFile.toFile()
    return reserveAvailableOutputFile(
        mutex = mutex,
        outputDirectory = outputDirectory,
        fileName = source.workbenchOutputFileName(
            extension = extension,
            operationTag = operationTag,
            prefix = outputNamePrefix,
            suffix = outputNameSuffix,
            sourceIndex = sourceIndex,
            pageNumber = pageNumber,
        ),
        ensureSessionCurrent = ensureSessionCurrent,
    )
}

/**
 * Catches Throwable, including cancellation, so the reserved path is removed on every failure and
 * the same exception is rethrown.
 */
suspend fun <T> Path.withWorkbenchOutputRollback(
    write: suspend () -> T,
): T =
    try {
        write()
    } catch (throwable: Throwable) {
        deleteReservedOutput()
        throw throwable
    }

suspend fun createCroppedBitmap(
    request: ImageWorkbenchProcessRequest,
    source: File,
): ImageBitmap =
    withContext(Dispatchers.Main) {
        request.cropSession.createCroppedBitmap(source, request.cropFrameSpecFor(source))
            ?: error("裁剪结果生成失败")
    }

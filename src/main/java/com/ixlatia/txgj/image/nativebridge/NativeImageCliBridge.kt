/*
 * Runs one image operation by launching an external native command-line executable as a child
 * process, then turns its exit status and output file into a NativeImageResult. process first
 * checks that the executable is present. It builds the positional argument list with buildCommand
 * and its enum-to-text helpers, sends the child's combined stdout and stderr to a temporary log
 * file, and waits up to NativeCliTimeoutSeconds. On failure the tail of that log becomes the error
 * message. On every path the finally block stops a still-running child and removes the log. The
 * companion functions locate the executable through NativeImageRuntimeDiscovery.
 */
package com.ixlatia.txgj.image.nativebridge

import java.io.RandomAccessFile
import java.nio.charset.Charset
import java.nio.file.Files
import java.nio.file.Path
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource

class NativeImageCliBridge(
    executable: Path,
    private val outputCharset: Charset = Charsets.UTF_8
) : NativeImageBridge {
    /**
     * Resolved once, so that isAvailable, the description and the command's first argument all
     * refer to the same absolute, normalized path.
     */
    private val resolvedExecutable = executable.toAbsolutePath().normalize()

    override val description = "txgj-image-native CLI (${resolvedExecutable.toAbsolutePath()})"

    override fun isAvailable(): Boolean {
        return Files.isRegularFile(resolvedExecutable) && Files.isExecutable(resolvedExecutable)
    }

    override fun process(operation: NativeImageOperation): NativeImageResult {
        // Checked before buildCommand and before the temp file is created, so a missing or
        // non-executable binary throws without leaving a log file behind.
        if (!isAvailable()) {
            throw NativeImageUnavailableException("native CLI 不存在: ${resolvedExecutable.toAbsolutePath()}")
        }
        // buildCommand runs before the log file exists, so a missing cropRect throws without
        // creating a temp file.
        val command = buildCommand(operation)
        val logFile = Files.createTempFile("txgj-image-native-cli-", ".log")
        val logFileHandle = logFile.toFile()
        var process: Process? = null
        return try {
            // The child writes into a file instead of a pipe, so it cannot stall on a full, unread
            // pipe buffer while this thread is blocked in waitFor.
            process = ProcessBuilder(command)
                .redirectErrorStream(true)
                .redirectOutput(logFileHandle)
                .start()
            // Timing starts after start() returns, so elapsedMillis measures the wait for the
            // child, not process creation.
            val startedAt = TimeSource.Monotonic.markNow()
            val completed = process.waitFor(NativeCliTimeoutSeconds, TimeUnit.SECONDS)
            val elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds
            // A timeout throws instead of returning a failed result; the finally block still stops
            // the child and deletes the log.
            if (!completed) {
                throw IllegalStateException("native CLI timed out after $NativeCliTimeoutSeconds seconds")
            }
            val exitCode = process.exitValue()
            // Success needs both exit code 0 and an existing output file; a zero exit with no file
            // is reported as a failure with its own message.
            if (exitCode == 0 && Files.isRegularFile(operation.outputFile)) {
                NativeImageResult(
                    success = true,
                    outputFile = operation.outputFile,
                    elapsedMillis = elapsedMillis
                )
            } else {
                val message = if (exitCode == 0) {
                    "native CLI 未生成输出文件: ${operation.outputFile.fileName}"
                } else {
                    // On a non-zero exit the log tail is the message, falling back to the exit
                    // code when the log is empty or only whitespace.
                    readLogTail(logFile).ifBlank { "native CLI failed with exit code $exitCode" }
                }
                NativeImageResult(
                    success = false,
                    outputFile = null,
                    elapsedMillis = elapsedMillis,
                    errorMessage = message
                )
            }
        } catch (error: InterruptedException) {
            // Restores the interrupt flag that waitFor cleared, then reports the interruption as a
            // CancellationException carrying the original cause.
            Thread.currentThread().interrupt()
            throw CancellationException("native CLI interrupted").apply { initCause(error) }
        } finally {
            // Only a child that is still alive is stopped, which covers the timeout and interrupt
            // paths; a finished child is left alone.
            process?.takeIf { it.isAlive }?.stopProcess()
            // If deleting the log throws, the JVM is asked to delete it at exit instead, so the
            // failure never replaces the result or exception.
            runCatching {
                Files.deleteIfExists(logFile)
            }.onFailure {
                logFileHandle.deleteOnExit()
            }
        }
    }

    // Reads at most the last NativeCliLogTailBytes of the CLI log.
    private fun readLogTail(logFile: Path): String {
        RandomAccessFile(logFile.toFile(), "r").use { file ->
            val length = file.length()
            // Example: a 100000-byte log keeps min(100000, 65536) = 65536 bytes read from offset
            // 34464; a 2000-byte log is read whole and gets no truncation note.
            val retainedByteCount = minOf(length, NativeCliLogTailBytes.toLong()).toInt()
            val bytes = ByteArray(retainedByteCount)
            file.seek(length - retainedByteCount)
            file.readFully(bytes)
            // Trimmed so that a whitespace-only log counts as blank in process.
            val content = String(bytes, outputCharset).trim()
            // The header states the kept size in KiB, 64 with the current constant.
            return if (length > retainedByteCount) {
                "[日志已截断，仅保留末尾 ${NativeCliLogTailBytes / 1024} KiB]\n$content"
            } else {
                content
            }
        }
    }

    /**
     * Asks the child to exit and waits up to NativeCliStopTimeoutSeconds; if it is still running,
     * it kills it forcibly and waits once more. If interrupted while waiting, it kills at once and
     * restores the interrupt flag.
     */
    private fun Process.stopProcess() {
        destroy()
        try {
            if (!waitFor(NativeCliStopTimeoutSeconds, TimeUnit.SECONDS)) {
                destroyForcibly()
                waitFor(NativeCliStopTimeoutSeconds, TimeUnit.SECONDS)
            }
        } catch (_: InterruptedException) {
            destroyForcibly()
            Thread.currentThread().interrupt()
        }
    }

    /**
     * Arguments are positional: executable, mode, source, output, then the mode-specific numbers
     * and shape, then format, quality, DPI and colour for every mode. For example, a Resize to
     * 800x600 as PNG yields exe resize src out 800 600 png quality dpi colour.
     */
    private fun buildCommand(operation: NativeImageOperation): List<String> {
        return buildList {
            add(resolvedExecutable.toAbsolutePath().toString())
            add(operation.type.toCliMode())
            add(operation.sourceFile.toAbsolutePath().toString())
            add(operation.outputFile.toAbsolutePath().toString())
            when (operation.type) {
                NativeImageOperationType.Crop -> {
                    // Crop and CropResize throw IllegalArgumentException when cropRect is null.
                    val cropRect = operation.cropRect ?: throw IllegalArgumentException("cropRect is required for crop")
                    listOf(cropRect.left, cropRect.top, cropRect.width, cropRect.height)
                        .forEach { value -> add(value.toString()) }
                    add(operation.cropShape.toCliShape())
                    add(operation.clipResultToShape.toCliFlag())
                }

                NativeImageOperationType.Resize -> {
                    listOf(operation.targetWidth, operation.targetHeight)
                        .forEach { value -> add(value.toString()) }
                }

                // Convert adds no mode-specific arguments.
                NativeImageOperationType.Convert -> Unit
                NativeImageOperationType.CropResize -> {
                    val cropRect = operation.cropRect ?: throw IllegalArgumentException("cropRect is required for crop_resize")
                    listOf(
                        cropRect.left,
                        cropRect.top,
                        cropRect.width,
                        cropRect.height,
                        operation.targetWidth,
                        operation.targetHeight
                    ).forEach { value -> add(value.toString()) }
                    add(operation.cropShape.toCliShape())
                    add(operation.clipResultToShape.toCliFlag())
                }
                NativeImageOperationType.RenderCrop -> {
                    // RenderCrop ignores cropRect and passes the render size, then the six
                    // transform values in the order a, b, c, d, dx, dy.
                    listOf(
                        operation.renderWidth,
                        operation.renderHeight,
                        operation.renderTransform.a,
                        operation.renderTransform.b,
                        operation.renderTransform.c,
                        operation.renderTransform.d,
                        operation.renderTransform.dx,
                        operation.renderTransform.dy
                    ).forEach { value -> add(value.toString()) }
                    add(operation.cropShape.toCliShape())
                    add(operation.clipResultToShape.toCliFlag())
                }
            }
            add(operation.outputFormat.toCliFormat())
            add(operation.quality.toString())
            add(operation.targetDpi.toString())
            add(operation.backgroundColor.toCliColor())
        }
    }

    private fun NativeImageOperationType.toCliMode(): String {
        return when (this) {
            NativeImageOperationType.Crop -> "crop"
            NativeImageOperationType.Resize -> "resize"
            NativeImageOperationType.Convert -> "convert"
            NativeImageOperationType.CropResize -> "crop-resize"
            NativeImageOperationType.RenderCrop -> "render-crop"
        }
    }

    private fun NativeImageFormat.toCliFormat(): String {
        return when (this) {
            NativeImageFormat.Auto -> "auto"
            NativeImageFormat.Jpeg -> "jpeg"
            NativeImageFormat.Png -> "png"
            NativeImageFormat.Webp -> "webp"
            NativeImageFormat.Tiff -> "tiff"
        }
    }

    private fun NativeImageCropShape.toCliShape(): String {
        return when (this) {
            NativeImageCropShape.Rect -> "rect"
            NativeImageCropShape.Oval -> "oval"
            NativeImageCropShape.RoundRect -> "round-rect"
            NativeImageCropShape.Star -> "star"
            NativeImageCropShape.Hexagon -> "hexagon"
            NativeImageCropShape.Triangle -> "triangle"
        }
    }

    private fun Boolean.toCliFlag(): String = if (this) "1" else "0"

    private fun NativeImageColor.toCliColor(): String {
        // Each channel is clamped to 0..255 so the two-digit hex fields always fit; for example,
        // (300, -5, 16) becomes #FF0010. Locale.ROOT keeps the output independent of the default
        // locale.
        val red = red.coerceIn(0, 255)
        val green = green.coerceIn(0, 255)
        val blue = blue.coerceIn(0, 255)
        return String.format(Locale.ROOT, "#%02X%02X%02X", red, green, blue)
    }

    override fun processBatch(operations: List<NativeImageOperation>, concurrency: Int): List<NativeImageResult> {
        return super.processBatch(operations, concurrency)
    }

    companion object {
        fun fromEnvironment(): NativeImageCliBridge? {
            // Wraps whatever path configuredPath returns for the CLI environment variable, or
            // returns null when it returns none.
            return NativeImageRuntimeDiscovery.configuredPath(NativeImageRuntimeDiscovery.CliEnvironmentVariable)?.let(::NativeImageCliBridge)
        }

        fun discover(): NativeImageCliBridge? {
            // Only executable candidates are handed to existingFile, so discovery never picks a
            // file that isAvailable would reject for lacking execute permission.
            return NativeImageRuntimeDiscovery.existingFile(
                NativeImageRuntimeDiscovery.cliCandidates().filter { Files.isExecutable(it) }
            )?.let(::NativeImageCliBridge)
        }
    }
}

/**
 * Upper bound for one CLI run before process throws.
 */
private const val NativeCliTimeoutSeconds = 600L
/**
 * Applies to each of the two waits in stopProcess, so stopping a child can take about 10 seconds.
 */
private const val NativeCliStopTimeoutSeconds = 5L
/**
 * Size of the log tail kept for error messages, 64 KiB.
 */
private const val NativeCliLogTailBytes = 64 * 1024

/*
 * Loads a result file off the UI thread into Compose state, yielding either its pixel size and
 * byte length, its rendered PDF pages, or its GIF frames with per-frame delays. Each public
 * composable passes a loader lambda to rememberResultFileState, which keys state on the file's
 * contentVersion and runs the loader on Dispatchers.IO. Failures other than cancellation become
 * null, a failed flag or an empty preview. PDF pages and GIF frames go through
 * toResultImageBitmap, which encodes a BufferedImage as PNG and decodes it with Skia.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.ixlatia.txgj.image.gifFrameDelayMillis
import com.ixlatia.txgj.pc.foundation.coroutines.rethrowIfCancellation
import com.ixlatia.txgj.pc.foundation.image.contentVersion
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File

import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.jetbrains.skia.Image

@Composable
internal fun rememberResultImageInfo(file: File?): ImageWorkbenchResultImageInfo? =
    rememberResultFileState<ImageWorkbenchResultImageInfo?>(file = file, initialValue = null) { loadedFile ->
        try {
            // A missing path or a directory yields null instead of an exception.
            val source = loadedFile.takeIf(File::isFile) ?: return@rememberResultFileState null
            val size = source.readImagePixelSize()
            ImageWorkbenchResultImageInfo(
                width = size.width,
                height = size.height,
                fileSizeBytes = source.length(),
            )
        } catch (error: Exception) {
            // Cancellation is rethrown so a superseded effect stops instead of publishing null.
            error.rethrowIfCancellation()
            null
        }
    }

@Composable
internal fun rememberResultPdfPreview(file: File?): ImageWorkbenchResultPdfPreview =
    rememberResultFileState(
        file = file,
        initialValue = ImageWorkbenchResultPdfPreview(loading = file != null),
    ) { loadedFile ->
        try {
            Loader.loadPDF(loadedFile).use { document ->
                val renderer = PDFRenderer(document)
                // Every page is rendered up front at 120 DPI, so a ten-page file produces ten
                // bitmaps before any is shown; use closes the document afterwards, even on
                // failure.
                ImageWorkbenchResultPdfPreview(
                    pages = List(document.numberOfPages) { index ->
                        renderer.renderImageWithDPI(index, 120f).toResultImageBitmap()
                    },
                )
            }
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            ImageWorkbenchResultPdfPreview(failed = true)
        }
    }

@Composable
internal fun rememberResultGifPreview(file: File?): ImageWorkbenchResultGifPreview =
    rememberResultFileState(
        file = file,
        initialValue = ImageWorkbenchResultGifPreview(loading = file != null),
    ) { loadedFile ->
        try {
            // If no image stream can be created, the elvis below turns the null into an empty
            // preview.
            ImageIO.createImageInputStream(loadedFile)?.use { input ->
                val readers = ImageIO.getImageReaders(input)
                val reader = if (readers.hasNext()) readers.next() else null
                try {
                    // With no reader, return@use null also falls through to the empty preview.
                    reader ?: return@use null
                    reader.setInput(input, false, false)
                    // A reported count of 0 is raised to 1, so frame 0 is still read.
                    val frameCount = reader.getNumImages(true).coerceAtLeast(1)
                    // Each frame is paired with its delay and then unzipped, so index i of frames
                    // always matches index i of delaysMillis.
                    List(frameCount) { index ->
                        reader.read(index).toResultImageBitmap() to
                            reader.getImageMetadata(index).gifFrameDelayMillis()
                    }.unzip().let { (frames, delays) ->
                        ImageWorkbenchResultGifPreview(
                            frames = frames,
                            delaysMillis = delays,
                        )
                    }
                } finally {
                    // The reader is disposed whether reading finished or threw.
                    reader?.dispose()
                }
            } ?: ImageWorkbenchResultGifPreview()
        } catch (error: Exception) {
            error.rethrowIfCancellation()
            ImageWorkbenchResultGifPreview()
        }
    }

@Composable
private fun <T> rememberResultFileState(
    file: File?,
    initialValue: T,
    loader: suspend (File) -> T,
): T {
    val version = file?.contentVersion
    // Keying on version resets the state to initialValue whenever the content changes or the file
    // becomes null, so an older result is not kept while a new load runs.
    var value by remember(version) { mutableStateOf(initialValue) }
    LaunchedEffect(version) {
        // A null file starts no load, so the initial value stays.
        if (file != null) value = withContext(Dispatchers.IO) { loader(file) }
    }
    return value
}

/**
 * The Skia Image is closed once it has been converted to an ImageBitmap.
 */
private fun BufferedImage.toResultImageBitmap(): ImageBitmap =
    ByteArrayOutputStream()
        .also { output -> ImageIO.write(this, "png", output) }
        .toByteArray()
        .let { bytes -> Image.makeFromEncoded(bytes).use { it.toComposeImageBitmap() } }

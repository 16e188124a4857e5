/*
 * Turns image files into an animated GIF or a multi-page PDF, and renders PDF pages out as JPG or
 * PNG files. Each public entry point reads its settings from the request's string parameters,
 * clamps them to fixed ranges, and hands the work to the shared codec and writer helpers. Every
 * exception except cancellation becomes a failed ImageResult rather than escaping. A result counts
 * as successful only when its output file exists afterwards. On PDF export failure, the files
 * already written for that PDF are deleted.
 */
package com.ixlatia.txgj.image

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.nameWithoutExtension
import kotlin.io.use
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.time.TimeSource
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * The codec is the only state held. It reads source images, parses the background colour and
 * normalises the output format.
 */
internal class KotlinGifPdfHandler(
    private val codec: KotlinImageCodec,
) {
    fun processGifMaker(request: ImageRequest): ImageResult {
        val startedAt = TimeSource.Monotonic.markNow()
        // With no source files, the output directory stands in so the result still carries a path.
        val source = request.sourceFiles.firstOrNull() ?: request.outputDirectory
        var output: Path? = null
        var error: String? = null
        try {
            val sources = request.sourceFiles
                .filter { Files.isRegularFile(it) && it.extension.lowercase() in SourceImageExtensions }
            check(sources.size >= 2) { "至少选择 2 张图片" }
            // Out-of-range requests are clamped rather than rejected: an outputWidth of 1000
            // becomes 720, and a frame delay of 50 ms becomes 120.
            val canvasWidth = request.parameters.intValue("outputWidth", 480).coerceIn(240, 720)
            val canvasHeight = request.parameters.intValue("outputHeight", 480).coerceIn(160, 1200)
            val frameDelayMillis = request.parameters.intValue("imageFrameDurationMs", 300).coerceIn(120, 900)
            val backgroundColor = codec.parseHexColor(request.parameters["backgroundColorHex"], Color.WHITE)
            // At most 60 sources are used before ordering. Ping-pong on 60 sources yields 60 + 58
            // = 118 frames, under the 120 cap.
            val orderedSources = gifPlaybackSources(
                sources = sources.take(60),
                playback = request.parameters["selectedPlaybackId"],
            ).take(120)
            // The frames are produced lazily, so no image is read or rendered until the writer
            // iterates the sequence.
            val frames = orderedSources.asSequence().map { frameSource ->
                renderGifFrame(
                    request = request,
                    source = frameSource,
                    width = canvasWidth,
                    height = canvasHeight,
                    backgroundColor = backgroundColor,
                )
            }
            val target = gifMakerOutputFile(request.outputDirectory)
            // Any loopMode other than "count" passes 0 as the loop count.
            val loopCount = if (request.parameters["loopMode"] == "count") {
                request.parameters.intValue("loopCount", 1).coerceIn(1, 5)
            } else {
                0
            }
            JvmGifWriter.write(
                frames = frames,
                output = target,
                delayMillis = frameDelayMillis,
                transparent = backgroundColor.alpha < 255,
                loopCount = loopCount,
            )
            output = target
        } catch (throwable: Exception) {
            // Cancellation is rethrown so it is not reported as an ordinary failure. Any other
            // exception's message becomes the result error.
            throwable.rethrowIfCancellation()
            error = throwable.message ?: "GIF 生成失败"
        }

        return ImageResult(
            sourceFile = source,
            outputFile = output,
            success = output?.exists() == true,
            elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
            errorMessage = error,
            engine = ImageEngineKind.KotlinFallback,
            previewFile = output,
        )
    }

    /**
     * Writes up to 30 images, one per page, into a PDF. Page size and margin arrive in millimetres
     * and are converted to points; the defaults are A4 with a 10 mm margin, and the margin is
     * capped at 30 mm.
     */
    fun processPdf(request: ImageRequest): ImageResult {
        val startedAt = TimeSource.Monotonic.markNow()
        val source = request.sourceFiles.firstOrNull() ?: request.outputDirectory
        var output: Path? = null
        var error: String? = null
        try {
            val sources = request.sourceFiles
                .filter { Files.isRegularFile(it) && it.extension.lowercase() in SourceImageExtensions }
                .take(30)
            // If this check fails, the exception lands in the catch below and its message becomes
            // the result error.
            check(sources.isNotEmpty()) { "至少需要一张图片" }
            val target = imageToPdfOutputFile(request.outputDirectory)
            SimplePdfWriter.writeImagesToPdf(
                images = sources,
                output = target,
                pageWidth = request.parameters.pdfPagePointValue("pdfPageWidth", 210.0),
                pageHeight = request.parameters.pdfPagePointValue("pdfPageHeight", 297.0),
                pageMargin = request.parameters["pdfMarginMm"].nonNegativeDoubleValue(10.0).coerceIn(0.0, 30.0).toPdfPoints(),
                fitMode = request.parameters["pdfFitMode"] ?: "contain",
                itemRects = emptyList(),
            )
            output = target
        } catch (throwable: Exception) {
            throwable.rethrowIfCancellation()
            error = throwable.message ?: "PDF生成失败"
        }

        return ImageResult(
            sourceFile = source,
            outputFile = output,
            success = output?.exists() == true,
            elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
            errorMessage = error,
            engine = ImageEngineKind.KotlinFallback,
            previewFile = output,
        )
    }

    /**
     * With no sources, returns a single failed result. Otherwise each PDF is exported on its own
     * and the per-page results are flattened into one list. A failing PDF adds one failed entry
     * and does not stop the others.
     */
    fun processPdfToImageBatch(request: ImageRequest): List<ImageResult> {
        if (request.sourceFiles.isEmpty()) {
            return listOf(
                ImageResult(
                    sourceFile = request.outputDirectory,
                    outputFile = null,
                    success = false,
                    elapsedMillis = 0L,
                    errorMessage = "至少选择一个 PDF 文件",
                    engine = ImageEngineKind.KotlinFallback,
                )
            )
        }

        return request.sourceFiles.flatMap { sourceFile ->
            processPdfToImages(request = request, sourceFile = sourceFile)
        }
    }

    /**
     * Ping-pong drops the first and last frames from the reversed half so the turn points are not
     * shown twice: [A,B,C,D] becomes A,B,C,D,C,B. Two sources give just [A,B].
     */
    private fun gifPlaybackSources(sources: List<Path>, playback: String?): List<Path> = when (playback) {
        "reverse" -> sources.asReversed()
        "ping_pong" -> sources + sources.drop(1).dropLast(1).asReversed()
        else -> sources
    }

    private fun renderGifFrame(
        request: ImageRequest,
        source: Path,
        width: Int,
        height: Int,
        backgroundColor: Color,
    ): BufferedImage {
        val image = codec.readImageForWorkbench(request, source)
        // An alpha channel is used only when the background is translucent; otherwise the frame is
        // opaque RGB.
        val frameType = if (backgroundColor.alpha < 255) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
        val frame = BufferedImage(width, height, frameType)
        // Any fitMode other than "cover", including a missing one, means contain.
        val fitContain = request.parameters["fitMode"] != "cover"
        // For example, a 960x480 image in a 480x480 frame: contain uses scale 0.5, giving 480x240
        // drawn at top 120. Cover uses scale 1.0, giving 960x480 drawn at left -240, and the frame
        // edges crop the overflow.
        val scale =
            if (fitContain) {
                min(width.toDouble() / image.width, height.toDouble() / image.height)
            } else {
                max(width.toDouble() / image.width, height.toDouble() / image.height)
            }
        // The minimum of 1 keeps extremely thin images at a drawable size after scaling.
        val drawWidth = (image.width * scale).roundToInt().coerceAtLeast(1)
        val drawHeight = (image.height * scale).roundToInt().coerceAtLeast(1)
        val left = (width - drawWidth) / 2
        val top = (height - drawHeight) / 2
        frame.createGraphics().useQuality {
            // Src writes the background colour, alpha included, straight into the pixels instead
            // of blending it over the frame's initial pixels. SrcOver then blends the image on
            // top.
            composite = AlphaComposite.Src
            color = backgroundColor
            fillRect(0, 0, width, height)
            composite = AlphaComposite.SrcOver
            drawImage(image, left, top, drawWidth, drawHeight, null)
            drawGifText(
                graphics = this,
                parameters = request.parameters,
                width = width,
                height = height,
            )
        }
        return frame
    }

    /**
     * Draws at most 28 characters of trimmed caption. It draws nothing when the text is empty or
     * the position is missing or "none".
     */
    private fun drawGifText(
        graphics: Graphics2D,
        parameters: Map<String, String>,
        width: Int,
        height: Int,
    ) {
        val position = parameters["gifTextPosition"] ?: "none"
        val text = parameters["gifText"].orEmpty().trim().take(28)
        if (text.isEmpty() || position == "none") return

        // The font is 6% of the shorter side, with a minimum of 16: a 480x480 frame gives 28.8,
        // rounded to 29.
        val fontSize = max(16, (min(width, height) * 0.06).roundToInt())
        graphics.font = Font(Font.SANS_SERIF, Font.BOLD, fontSize)
        val metrics = graphics.fontMetrics
        // For "top", a 480-high frame gives a margin of max(12, 16) = 16, so the baseline is 29 +
        // 16 = 45. Any unrecognised position falls to the bottom placement.
        val baseline = when (position) {
            "top" -> fontSize + max(12, height / 30)
            "center" -> ((height - metrics.height) / 2) + metrics.ascent
            else -> height - max(12, height / 30) - metrics.descent
        }
        // Text wider than the frame starts at 0 instead of a negative offset.
        val left = ((width - metrics.stringWidth(text)) / 2).coerceAtLeast(0)
        // The translucent black copy is offset 2 px and drawn first, so the white text lands on
        // top as a shadow.
        graphics.color = Color(0, 0, 0, 170)
        graphics.drawString(text, left + 2, baseline + 2)
        graphics.color = Color.WHITE
        graphics.drawString(text, left, baseline)
    }

    private fun processPdfToImages(request: ImageRequest, sourceFile: Path): List<ImageResult> {
        val startedAt = TimeSource.Monotonic.markNow()
        val outputFiles = mutableListOf<Path>()
        return try {
            // Any format other than jpg or png falls back to jpg.
            val format = codec.normalizeFormat(request.parameters.outputFormat("jpg"))
                .takeIf { it in PdfToImageFormats }
                ?: "jpg"
            val longEdgePx = request.parameters.intValue("pdfLongEdgePx", 2400).coerceIn(800, 4200)
            // JPEG quality is fixed at 0.95, whatever the request's quality parameter says.
            val quality = if (format == "jpg") 0.95F else request.parameters.qualityValue().toFloat()
            // In a multi-file batch the file's list position numbers it. A single-file request
            // instead relies on pdfSourceIndex and pdfSourceCount from the parameters.
            val batchIndex = request.sourceFiles.indexOf(sourceFile)
            val sourceIndex = if (request.sourceFiles.size > 1 && batchIndex >= 0) {
                batchIndex
            } else {
                request.parameters.intValue("pdfSourceIndex", 0).coerceAtLeast(0)
            }
            val sourceCount = if (request.sourceFiles.size > 1) {
                request.sourceFiles.size
            } else {
                request.parameters.intValue("pdfSourceCount", 1).coerceAtLeast(1)
            }

            // The use block closes the document even when a page fails.
            Loader.loadPDF(sourceFile.toFile()).use { document ->
                val renderer = PDFRenderer(document)
                val pageCount = document.numberOfPages
                require(pageCount > 0) { "PDF 没有可导出的页面" }
                repeat(pageCount) { pageIndex ->
                    val pageNumber = pageIndex + 1
                    val page = document.getPage(pageIndex)
                    // The crop box is in points. For an A4 portrait page of about 595x842 with a
                    // long edge of 2400 px, the scale is about 2.85, giving an image of about
                    // 1697x2400. The floor of 1 prevents division by zero on a degenerate box.
                    val pageLongEdgePoints = max(page.cropBox.width, page.cropBox.height).coerceAtLeast(1F)
                    val scale = longEdgePx / pageLongEdgePoints
                    val image = renderer.renderImage(pageIndex, scale, ImageType.RGB)
                    // The second of three PDFs, page 7, as jpg, gives a name like
                    // name_02_p007.jpg. With a single source the _NN part is omitted.
                    val sourceSequence = if (sourceCount > 1) "_" + (sourceIndex + 1).toString().padStart(2, '0') else ""
                    val output = uniqueImageFilePath(
                        request.outputDirectory.resolve(
                            sanitizeImageFileName(sourceFile.nameWithoutExtension) +
                                sourceSequence +
                                "_p" + pageNumber.toString().padStart(3, '0') +
                                "." + format
                        )
                    )
                    // The path is recorded before writing so the catch below can delete it if this
                    // or a later page fails.
                    outputFiles.add(output)
                    writePdfPageImage(image = image, output = output, format = format, quality = quality)
                }
            }

            // Every page of one PDF reports the same total elapsed time.
            val durationMillis = startedAt.elapsedNow().inWholeMilliseconds
            outputFiles.map { output ->
                ImageResult(
                    sourceFile = sourceFile,
                    outputFile = output,
                    success = true,
                    elapsedMillis = durationMillis,
                    engine = ImageEngineKind.KotlinFallback,
                )
            }
        } catch (throwable: Exception) {
            // Cleanup runs before the cancellation check, so even a cancelled export leaves none
            // of this PDF's pages behind. Deletion errors are ignored.
            outputFiles.forEach { output -> runCatching { Files.deleteIfExists(output) } }
            throwable.rethrowIfCancellation()
            listOf(
                ImageResult(
                    sourceFile = sourceFile,
                    outputFile = null,
                    success = false,
                    elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
                    errorMessage = throwable.message ?: throwable::class.simpleName ?: "PDF 导出失败",
                    engine = ImageEngineKind.KotlinFallback,
                )
            )
        }
    }

    /**
     * JPEG output is first converted to opaque RGB. For PNG, ImageIO.write returning false (no
     * writer available) fails the check. On any error the partial file is deleted, any deletion
     * failure is attached as suppressed, and the original error is rethrown.
     */
    private fun writePdfPageImage(image: BufferedImage, output: Path, format: String, quality: Float) {
        try {
            when (format) {
                "jpg" -> writeJpeg(image.toOpaqueRgb(), output, quality)
                "png" -> check(ImageIO.write(image, "png", output.toFile())) { "当前 JRE 不支持 PNG 写入" }
                else -> error("不支持的导出格式: $format")
            }
        } catch (throwable: Throwable) {
            runCatching { Files.deleteIfExists(output) }.onFailure(throwable::addSuppressed)
            throw throwable
        }
    }

    /**
     * Reads a millimetre value under the given key, falling back to fallbackMm, and converts it to
     * whole PDF points.
     */
    private fun Map<String, String>.pdfPagePointValue(key: String, fallbackMm: Double): Int {
        return this[key].positiveDoubleValue(fallbackMm).toPdfPoints()
    }

    private companion object {
        /**
         * Extensions are matched after lowercasing, so .PNG and .Jpeg are accepted as input.
         */
        private val SourceImageExtensions = setOf("jpg", "jpeg", "png", "webp")
        private val PdfToImageFormats = setOf("jpg", "png")
    }
}

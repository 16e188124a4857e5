/*
 * Renders images into composed outputs: ID-photo sheets, print pages (PDF or a single image),
 * circular crops, plain crops and multi-image collages. The `codec` reads and writes images and
 * parses colours and formats, and `outputNamingPolicy` names the PDF print output. Each public
 * method reads its settings from the string map `request.parameters`, falling back to a default
 * for any missing key. It then paints onto a fresh `BufferedImage` through `useQuality` and writes
 * the result. When a write or print step fails, the methods that write directly delete the partial
 * output file. Any error from that deletion is attached to the original exception as a suppressed
 * exception.
 */
package com.ixlatia.txgj.image

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO
import kotlin.io.path.exists
import kotlin.math.roundToInt
import kotlin.time.TimeSource

/**
 * Holds no mutable state, so each call works only from its request and the injected policy and
 * codec.
 */
internal class KotlinLayoutCompositionHandler(
    private val outputNamingPolicy: ImageOutputNamingPolicy,
    private val codec: KotlinImageCodec
) {
    /**
     * Tiles one photo across a paper page at the chosen DPI and writes it as a JPEG. The tile
     * count comes from `PhotoSheetLayout`, which may be limited by `photoSheetCopies`.
     */
    fun processPhotoSheet(request: ImageRequest, source: Path): Path {
        val photo = codec.readImageForWorkbench(request, source)
        val photoWidth = request.parameters.positiveIntValue("photoWidth", 295)
        val photoHeight = request.parameters.positiveIntValue("photoHeight", 413)
        // A DPI outside 30..1200 is rejected with an exception rather than clamped; the print path
        // clamps instead.
        val dpi = request.parameters.intValue("photoSheetDpi", 300)
            .takeIf { it in 30..1200 }
            ?: throw IllegalArgumentException("请输入 30-1200 之间的有效 DPI")
        // With the default 295×413 px at 300 dpi, the millimetre sizes are 295/300×25.4 ≈ 24.98 mm
        // and 413/300×25.4 ≈ 34.97 mm. Converting them back with `photoSheetPixels` gives exactly
        // 295×413 px.
        val photoWidthMm = request.parameters["photoWidthMm"].positiveDoubleValue(
            photoWidth.toDouble() / dpi * 25.4
        )
        val photoHeightMm = request.parameters["photoHeightMm"].positiveDoubleValue(
            photoHeight.toDouble() / dpi * 25.4
        )
        val quality = request.parameters.qualityValue().toFloat()
        val paper = PhotoSheetParameters.paperSize(
            presetId = request.parameters["photoSheetPaperSize"],
            customWidthMm = request.parameters["photoSheetPaperWidthMm"],
            customHeightMm = request.parameters["photoSheetPaperHeightMm"]
        )
        // Orientation value "2" means vertical. The layout is then computed with width and height
        // swapped, and the tile is rotated to match.
        val vertical = request.parameters["photoSheetOrientation"] == "2"
        val (pageWidth, pageHeight) = paper.pixelSize(dpi)
        val marginMm = PhotoSheetParameters.resolveMarginMm(request.parameters["photoSheetMarginMm"])
        val showCutLines = request.parameters.booleanValue("photoSheetShowCutLines")
        val layout = PhotoSheetLayout.calculate(
            paperWidthMm = paper.widthMm,
            paperHeightMm = paper.heightMm,
            photoWidthMm = if (vertical) photoHeightMm else photoWidthMm,
            photoHeightMm = if (vertical) photoWidthMm else photoHeightMm,
            marginMm = marginMm
        )
        // An unparsable or missing value means every tile is filled. A parsed value is clamped to
        // at least 1 and at most the number of tiles.
        val copies = request.parameters["photoSheetCopies"]?.toIntOrNull()?.coerceIn(1, layout.tiles.size)
            ?: layout.tiles.size
        val canvas = BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB)
        canvas.createGraphics().useQuality {
            color = Color.WHITE
            fillRect(0, 0, pageWidth, pageHeight)
            // Rounded, unlike `mmToPixels`, so a tile can round to 0 px; `coerceAtLeast(1)` keeps
            // it drawable.
            val photoWidthPx = photoWidthMm.photoSheetPixels(dpi).coerceAtLeast(1)
            val photoHeightPx = photoHeightMm.photoSheetPixels(dpi).coerceAtLeast(1)
            // The crop is matched to the unrotated tile aspect ratio. The crop is built before any
            // rotation, because the layout's swapped dimensions describe the rotated tile.
            val cropped = photo.centerCrop(photoWidthPx.toDouble() / photoHeightPx)
            // Resizing is skipped when the centre crop already has the exact pixel size.
            val tile = (cropped
                .takeIf { it.width == photoWidthPx && it.height == photoHeightPx }
                ?: cropped.resize(photoWidthPx, photoHeightPx))
                .let { if (vertical) it.rotateCounterClockwise() else it }
            // Tile positions are in millimetres and are converted with the same rounding as the
            // tile size, so neighbouring tiles line up.
            layout.tiles.take(copies).forEach { rect ->
                drawImage(
                    tile,
                    rect.xMm.photoSheetPixels(dpi),
                    rect.yMm.photoSheetPixels(dpi),
                    null
                )
            }
            if (showCutLines) {
                val lineColor = request.parameters["photoSheetLineColor"] ?: "#AAAAAA"
                color = codec.parseHexColor(lineColor, Color(0xAA, 0xAA, 0xAA))
                // Stroke width and dash pattern both scale with DPI; see `photoSheetStroke`.
                stroke = request.parameters["photoSheetLineStyle"].photoSheetStroke(dpi)
                val lineMarginPx = PhotoSheetParameters
                    .resolveLineMarginMm(request.parameters["photoSheetLineMarginMm"])
                    .photoSheetPixels(dpi)
                val tiles = layout.tiles.take(copies)
                // Each tile adds a vertical line just outside its left and right edges. For
                // example, x=100, width 295 and margin 0 give lines at 100 and 395. `distinct`
                // removes lines shared by adjacent tiles. Each line spans the full page height.
                // `tile.width` here is the drawn width after any rotation.
                tiles.flatMap { rect ->
                    listOf(
                        rect.xMm.photoSheetPixels(dpi) - lineMarginPx,
                        rect.xMm.photoSheetPixels(dpi) + tile.width + lineMarginPx
                    )
                }.distinct().forEach { x ->
                    drawLine(x, 0, x, pageHeight)
                }
                // Same as the vertical lines, applied to row edges and spanning the full page
                // width.
                tiles.flatMap { rect ->
                    listOf(
                        rect.yMm.photoSheetPixels(dpi) - lineMarginPx,
                        rect.yMm.photoSheetPixels(dpi) + tile.height + lineMarginPx
                    )
                }.distinct().forEach { y ->
                    drawLine(0, y, pageWidth, y)
                }
            }
        }
        val output = uniqueImageFilePath(request.outputDirectory.resolve("photo_sheet.jpg"))
        // The JPEG carries the sheet DPI. If writing fails, the partial file is deleted before the
        // original error is rethrown.
        return runCatching { writeJpeg(canvas, output, quality, dpi = dpi) }
            .onFailure { error ->
                runCatching { Files.deleteIfExists(output) }.onFailure { error.addSuppressed(it) }
            }
            .map { output }
            .getOrThrow()
    }

    /**
     * Wraps `processImagePrint` in an `ImageResult`. All sources go into one job, and the elapsed
     * time comes from a monotonic clock, so wall-clock changes do not affect it.
     */
    fun processImagePrintBatch(request: ImageRequest): ImageResult {
        // With no source files, the output directory stands in as the reported source and as the
        // single path handed to `processImagePrint`.
        val source = request.sourceFiles.firstOrNull() ?: request.outputDirectory
        val startedAt = TimeSource.Monotonic.markNow()
        return try {
            val output = processImagePrint(request, request.sourceFiles.ifEmpty { listOf(source) })
            ImageResult(
                sourceFile = source,
                outputFile = output.output,
                success = output.output.exists(),
                elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
                engine = ImageEngineKind.KotlinFallback,
                previewFile = output.preview
            )
        } catch (throwable: Exception) {
            // Order matters: the cancellation check runs first, then the printer-abort check. A
            // printer abort is turned into a `CancellationException` with a fixed message so it
            // propagates. Any other exception becomes a failed result carrying its message or
            // class name.
            throwable.rethrowIfCancellation()
            if (throwable.isPrinterAbort()) {
                throw CancellationException("已取消打印")
            }
            ImageResult(
                sourceFile = source,
                outputFile = null,
                success = false,
                elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
                errorMessage = throwable.message ?: throwable::class.simpleName,
                engine = ImageEngineKind.KotlinFallback
            )
        }
    }

    fun processCrop(request: ImageRequest, source: Path): Path {
        val image = codec.readImage(source)
        // An explicit crop rectangle from the parameters wins; without one, the image is
        // centre-cropped to the requested aspect ratio.
        val cropped = image.cropRectOrNull(request.parameters)
            ?: image.centerCrop(request.parameters.cropAspectRatioValue())
        return codec.writeImage(request, source, cropped)
    }

    /**
     * Produces a circular image from a square centre crop. Only a normalised format of "jpg"
     * yields an opaque JPEG on a background colour; every other format yields a transparent PNG.
     */
    fun processCircleImage(request: ImageRequest, source: Path): Path {
        val image = codec.readImageForWorkbench(request, source).toArgb()
        val square = image.centerCrop(1.0)
        val outputFormat = request.parameters.outputFormat("png").let(codec::normalizeFormat)
        val flattenTransparency = outputFormat == "jpg"
        // JPEG cannot store alpha, so the circle is painted over `backgroundColor` (white by
        // default). PNG keeps the outside transparent, passed as `null`.
        val circular = if (flattenTransparency) {
            square.toCircleImage(
                backgroundColor = codec.parseHexColor(request.parameters["backgroundColor"], Color.WHITE)
            )
        } else {
            square.toCircleImage(null)
        }
        val extension = if (flattenTransparency) "jpg" else "png"
        val output = circleImageOutputFile(request.outputDirectory, source, extension)
        return runCatching {
            if (flattenTransparency) {
                writeJpeg(circular.toOpaqueRgb(), output, request.parameters.qualityValue().toFloat())
            } else {
                // `ImageIO.write` returns false when no writer exists for the format, and `check`
                // turns that into an `IllegalStateException`.
                check(ImageIO.write(circular, "png", output.toFile())) { "当前 JRE 不支持 PNG 写入" }
            }
            output
        }.onFailure { error ->
            runCatching { Files.deleteIfExists(output) }.onFailure { error.addSuppressed(it) }
        }.getOrThrow()
    }

    /**
     * Unlike the print path, every failure here, including layout and write errors, ends up in the
     * returned `ImageResult`. The exception is cancellation, which is rethrown first. `success` is
     * true only when the written file exists.
     */
    fun processCollage(request: ImageRequest): ImageResult {
        val source = request.sourceFiles.firstOrNull() ?: request.outputDirectory
        var output: Path? = null
        var error: String? = null
        val startedAt = TimeSource.Monotonic.markNow()
        try {
            // At most the first nine sources are read, and fewer than two after that is rejected.
            val images = request.sourceFiles
                .take(9)
                .map { codec.readImage(it) }
            require(images.size >= 2) { "至少选择 2 张图片" }
            val selectedMode = request.parameters["selectedMode"] ?: "TemplateCollage"
            val spec = collageLayout(request.parameters, images)
            // The layout works in float pixels. The canvas size is rounded and kept at least 1×1.
            val canvas = BufferedImage(
                spec.paper.width.roundToInt().coerceAtLeast(1),
                spec.paper.height.roundToInt().coerceAtLeast(1),
                BufferedImage.TYPE_INT_RGB
            )
            canvas.createGraphics().useQuality {
                color = Color.WHITE
                fillRect(0, 0, canvas.width, canvas.height)
                // The border offset is applied only in ImageStitch mode. Template mode draws at
                // the layout rectangle's own origin.
                val borderPx = if (selectedMode == "ImageStitch") request.parameters.collageBorderPx() else 0f
                images.forEachIndexed { index, image ->
                    val rect = spec.rects[index]
                    // Stitch mode draws each whole image scaled into its rectangle. Template mode
                    // first centre-crops to the rectangle's aspect ratio so the fill does not
                    // distort.
                    val displayImage = if (selectedMode == "ImageStitch") {
                        image
                    } else {
                        image.centerCrop(rect.width.toDouble() / rect.height)
                    }
                    drawImage(
                        displayImage,
                        (rect.x + borderPx).roundToInt(),
                        (rect.y + borderPx).roundToInt(),
                        rect.width.roundToInt().coerceAtLeast(1),
                        rect.height.roundToInt().coerceAtLeast(1),
                        null
                    )
                }
            }
            val outputFile = uniqueImageFilePath(request.outputDirectory.resolve("image_collage.jpg"))
            writeJpeg(canvas, outputFile, request.parameters.qualityValue().toFloat())
            output = outputFile
        } catch (throwable: Exception) {
            throwable.rethrowIfCancellation()
            error = throwable.message ?: throwable::class.simpleName
        }
        return ImageResult(
            sourceFile = source,
            outputFile = output,
            success = output?.exists() == true,
            elapsedMillis = startedAt.elapsedNow().inWholeMilliseconds,
            errorMessage = error,
            engine = ImageEngineKind.KotlinFallback,
            previewFile = null
        )
    }

    /**
     * Renders the print job onto one or more pages filled with the background colour. The result
     * is a PDF plus a JPEG preview, or a single PNG or JPEG, and it is optionally sent to a
     * printer.
     */
    private fun processImagePrint(
        request: ImageRequest,
        sources: List<Path>
    ): PrintOutput {
        val firstSource = sources.firstOrNull() ?: request.outputDirectory
        val images = sources.map { codec.readImage(it) }
        // Out-of-range DPI is clamped to 72..1200, not rejected.
        val dpi = request.parameters.intValue("printDpi", 300).coerceIn(72, 1200)
        val paper = request.parameters.printPaperSizeMm()
            .oriented(request.parameters["printOrientation"])
        // Example: 210 mm at 300 dpi gives 210/25.4×300 ≈ 2480.3, truncated to 2480 px.
        val pageWidth = paper.widthMm.mmToPixels(dpi)
        val pageHeight = paper.heightMm.mmToPixels(dpi)
        val margin = ImagePrintParameters.resolveMarginMm(request.parameters["printMarginMm"])
            .mmToPixels(dpi)
        val gap = request.parameters["printGapMm"]
            .nonNegativeDoubleValue(3.0)
            .mmToPixels(dpi)
        val (columns, rows) = request.parameters.printGrid()
        val maxTiles = columns * rows
        // The repeat count is only used when exactly one image is printed. It is capped by the
        // number of grid cells.
        val repeatCount = request.parameters.intValue("printRepeatCount", 1).coerceIn(1, maxTiles)
        // Example: page width 2480, 10 mm margin (118 px), 3 mm gap (35 px) and 2 columns give
        // (2480−236−35)/2 = 1104 px per cell.
        val cellWidth = ((pageWidth - margin * 2 - gap * (columns - 1)).coerceAtLeast(1) / columns)
            .coerceAtLeast(1)
        val cellHeight = ((pageHeight - margin * 2 - gap * (rows - 1)).coerceAtLeast(1) / rows)
            .coerceAtLeast(1)
        val fitMode = request.parameters["printFitMode"] ?: "CONTAIN"
        val showGrid = request.parameters.booleanValue("printGuideLines")
        val outputFormat = request.parameters.outputFormat("pdf").let(codec::normalizeFormat)
        val copies = request.parameters.intValue("printCopies", 1).coerceIn(1, 999)
        val printerName = request.parameters["printPrinterName"].orEmpty()
        val colorMode = request.parameters["printColorMode"].orEmpty()
        val pageIndexes = request.parameters.printPageIndexes(sources.size)
        val pageCount = request.parameters.printPageCount(pageIndexes)
        val pages = List(pageCount) { BufferedImage(pageWidth, pageHeight, BufferedImage.TYPE_INT_RGB) }
        val background = codec.parseHexColor(request.parameters["printBackgroundColor"], Color.WHITE)
        pages.forEach { page ->
            page.createGraphics().useQuality {
                color = background
                fillRect(0, 0, pageWidth, pageHeight)
            }
        }
        val freeRects = request.parameters.normalizedImageRects("printItemRects")
        // Free placement: each rectangle is a fraction of the page. Image `index` is drawn only on
        // the page given by `pageIndexes[index]`. An image without a matching rectangle is
        // skipped. Coordinates are clamped so every rectangle stays on the page and is at least 1
        // px.
        if (freeRects.isNotEmpty()) {
            pages.forEachIndexed { pageIndex, page ->
                page.createGraphics().useQuality {
                    images.forEachIndexed { index, image ->
                        if (pageIndexes[index] == pageIndex) {
                            val rect = freeRects.getOrNull(index) ?: return@forEachIndexed
                            val x = (rect.x * pageWidth).toInt().coerceIn(0, pageWidth - 1)
                            val y = (rect.y * pageHeight).toInt().coerceIn(0, pageHeight - 1)
                            val width = (rect.width * pageWidth).toInt().coerceIn(1, pageWidth - x)
                            val height = (rect.height * pageHeight).toInt().coerceIn(1, pageHeight - y)
                            drawPrintImage(image, x, y, width, height, fitMode)
                            if (showGrid) {
                                drawPrintGuide(x, y, width, height, dpi)
                            }
                        }
                    }
                }
            }
        } else {
            // Grid mode draws only on the first page, filling cells row by row; any further pages
            // keep just the background.
            pages.first().createGraphics().useQuality {
                val visibleImages = if (images.size == 1) {
                    List(repeatCount) { images.first() }
                } else {
                    images.take(maxTiles)
                }
                visibleImages.forEachIndexed { index, image ->
                    val column = index % columns
                    val row = index / columns
                    val x = margin + column * (cellWidth + gap)
                    val y = margin + row * (cellHeight + gap)
                    drawPrintImage(image, x, y, cellWidth, cellHeight, fitMode)
                    if (showGrid) {
                        drawPrintGuide(x, y, cellWidth, cellHeight, dpi)
                    }
                }
            }
        }
        val directPrint = request.parameters.booleanValue("printUseSystem")
        // More than one page forces PDF output even when an image format was requested.
        if (outputFormat == "pdf" || pages.size > 1) {
            val output = outputNamingPolicy.resolveOutputFile(
                outputDirectory = request.outputDirectory,
                sourceFile = firstSource,
                featureId = request.featureId,
                extensionOverride = "pdf"
            )
            // The temp preview is created before the `runCatching` block, so the failure handler
            // can delete it along with the PDF.
            val preview = Files.createTempFile(request.outputDirectory, "txgj-print-", ".jpg")
            return runCatching {
                check(ImageIO.write(pages.first(), "jpg", preview.toFile())) { "当前 JRE 不支持 JPG 写入" }
                SimplePdfWriter.writeBufferedImagesToPdf(
                    images = pages,
                    output = output,
                    pageWidth = paper.widthMm.toPdfPoints(),
                    pageHeight = paper.heightMm.toPdfPoints(),
                    pageMargin = 0
                )
                // Printing runs only after the PDF has been written successfully. A failure while
                // printing still deletes both files.
                if (directPrint) {
                    printRenderedPages(
                        pages = pages,
                        paperSize = paper,
                        copies = copies,
                        printerName = printerName,
                        colorMode = colorMode
                    )
                }
                PrintOutput(output = output, preview = preview)
            }.onFailure { error ->
                runCatching { Files.deleteIfExists(preview) }.onFailure { error.addSuppressed(it) }
                runCatching { Files.deleteIfExists(output) }.onFailure { error.addSuppressed(it) }
            }.getOrThrow()
        }
        // Any non-PDF format other than "png" falls back to "jpg".
        val imageFormat = outputFormat.takeIf { it == "png" } ?: "jpg"
        // This write sits outside the cleanup block; only a later printing failure deletes the
        // written image.
        val output = codec.writeImage(request, firstSource, pages.first(), formatOverride = imageFormat, quality = 0.95f)
        return runCatching {
            if (directPrint) {
                printRenderedPages(
                    pages = pages,
                    paperSize = paper,
                    copies = copies,
                    printerName = printerName,
                    colorMode = colorMode
                )
            }
            // For single-image output, the file itself doubles as the preview.
            PrintOutput(output = output, preview = output)
        }.getOrElse { error ->
            runCatching { Files.deleteIfExists(output) }.onFailure { error.addSuppressed(it) }
            throw error
        }
    }

    /**
     * `preview` is the temp JPEG of the first page for PDF output, or the output file itself for
     * image output.
     */
    private data class PrintOutput(val output: Path, val preview: Path?)

    /**
     * Collects the collage settings and defaults and delegates the geometry to `CollageLayout`.
     * The template id is resolved against the requested template, the ratio and the image count.
     */
    private fun collageLayout(
        parameters: Map<String, String>,
        images: List<BufferedImage>
    ): CollageLayoutSpec {
        val selectedMode = parameters["selectedMode"] ?: "TemplateCollage"
        val gapPx = parameters.collageGapPx()
        val borderPx = parameters.collageBorderPx()
        val templateId = CollageLayout.resolveTemplateId(
            templateId = parameters["selectedTemplateId"],
            ratioId = parameters["selectedRatioId"],
            imageCount = images.size
        )
        return CollageLayout.calculate(
            sourceSizes = images.map { CollageLayoutItem(it.width.toFloat(), it.height.toFloat()) },
            mode = selectedMode,
            ratioId = parameters["selectedRatioId"] ?: "square",
            templateId = templateId,
            stitchDirection = parameters["selectedStitchDirection"] ?: "Vertical",
            stitchSizeMode = parameters["selectedStitchSizeMode"] ?: "MaxAlign",
            gapPx = gapPx,
            borderPx = borderPx
        )
    }

    private fun Map<String, String>.collageGapPx(): Float {
        return CollageLayout.resolveGapPx(this["gapValue"])
    }

    private fun Map<String, String>.collageBorderPx(): Float {
        return CollageLayout.resolveBorderPx(this["borderValue"])
    }

    /**
     * Draws an image centred in a cell, clipped to that cell; the previous clip is restored
     * afterwards. `fitMode` is matched case-insensitively. COVER fills the cell and may overflow,
     * ORIGINAL_DPI keeps the pixel size, and any other value fits inside (contain). Example for
     * contain: a 4000×3000 image in a 1104×1600 cell scales by 0.276 to 1104×828 and is offset
     * (1600−828)/2 = 386 px down.
     */
    private fun Graphics2D.drawPrintImage(
        image: BufferedImage,
        x: Int,
        y: Int,
        width: Int,
        height: Int,
        fitMode: String
    ) {
        val oldClip = clip
        clipRect(x, y, width, height)
        val (drawWidth, drawHeight) = when (fitMode.uppercase()) {
            "COVER" -> {
                val scale = maxOf(width.toDouble() / image.width, height.toDouble() / image.height)
                // Truncated, but kept at least 1 px so extreme scales still draw.
                maxOf(1, (image.width * scale).toInt()) to maxOf(1, (image.height * scale).toInt())
            }
            "ORIGINAL_DPI" -> {
                image.width to image.height
            }
            else -> {
                val scale = minOf(width.toDouble() / image.width, height.toDouble() / image.height)
                maxOf(1, (image.width * scale).toInt()) to maxOf(1, (image.height * scale).toInt())
            }
        }
        // Integer division centres the image, so odd leftovers bias it by half a pixel toward the
        // top-left.
        drawImage(image, x + (width - drawWidth) / 2, y + (height - drawHeight) / 2, drawWidth, drawHeight, null)
        clip = oldClip
    }

    /**
     * Leaves the new colour and stroke set on the shared graphics. The following `drawImage` calls
     * are not affected by them.
     */
    private fun Graphics2D.drawPrintGuide(x: Int, y: Int, width: Int, height: Int, dpi: Int) {
        color = Color(0x96, 0x96, 0x96)
        // Guide lines stay 1 px up to 300 dpi and thicken proportionally above it, for example 2
        // px at 600 dpi.
        stroke = BasicStroke(maxOf(1f, dpi / 300f))
        drawRect(x, y, width, height)
    }

    /**
     * Builds the cut-line stroke: solid when `PhotoSheetParameters` returns no dash pattern for
     * the style, otherwise dashed starting at phase 0.
     */
    private fun String?.photoSheetStroke(dpi: Int): BasicStroke {
        val thickness = maxOf(1f, dpi / 300f)
        val dash = PhotoSheetParameters.lineDashPattern(this)
            ?: return BasicStroke(thickness)
        return BasicStroke(thickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash, 0f)
    }

    /**
     * Truncates and never returns less than 1, so page, margin and gap sizes are always positive.
     */
    private fun Double.mmToPixels(dpi: Int): Int = maxOf(1, (this / 25.4 * dpi).toInt())

    /**
     * Rounds to the nearest pixel and may return 0 for tiny lengths; callers that need a size
     * coerce the result.
     */
    private fun Double.photoSheetPixels(dpi: Int): Int {
        return (this / 25.4 * dpi).roundToInt()
    }
}

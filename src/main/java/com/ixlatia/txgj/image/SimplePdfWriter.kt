/*
 * Writes each image onto its own PDF page, loading images from files or taking them in memory.
 * Both public entry points hand a loader lambda to one generic writer. That writer re-encodes each
 * image as JPEG and picks its area from the matching normalized rect or from the page margin. It
 * then scales the image to contain or cover that area and centres it. On any failure the output
 * file is deleted and the error rethrown.
 */
package com.ixlatia.txgj.image

import java.awt.image.BufferedImage
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

// Small one-image-per-page PDF helper.
internal object SimplePdfWriter {
    /**
     * An image that ImageIO can't decode gives null, which becomes an error naming the file.
     */
    fun writeImagesToPdf(
        images: List<Path>,
        output: Path,
        pageWidth: Int,
        pageHeight: Int,
        pageMargin: Int,
        fitMode: String,
        itemRects: List<NormalizedImageRect>,
    ) = writeToPdf(images, output, pageWidth, pageHeight, pageMargin, fitMode, itemRects) { image ->
        ImageIO.read(image.toFile()) ?: error("无法读取图片: ${image.fileName}")
    }

    /**
     * With the defaults, every page uses contain fitting inside the page margin.
     */
    fun writeBufferedImagesToPdf(
        images: List<BufferedImage>,
        output: Path,
        pageWidth: Int,
        pageHeight: Int,
        pageMargin: Int,
        fitMode: String = "contain",
        itemRects: List<NormalizedImageRect> = emptyList(),
    ) = writeToPdf(images, output, pageWidth, pageHeight, pageMargin, fitMode, itemRects) { image ->
        image
    }

    private fun <T> writeToPdf(
        items: List<T>,
        output: Path,
        pageWidth: Int,
        pageHeight: Int,
        pageMargin: Int,
        fitMode: String,
        itemRects: List<NormalizedImageRect>,
        loadImage: (T) -> BufferedImage,
    ) {
        // This check runs before the try, so an empty list doesn't delete an existing output file.
        require(items.isNotEmpty()) { "至少需要一张图片" }
        try {
            PDDocument().use { document ->
                items.forEachIndexed { index, item ->
                    val image = loadImage(item)
                    val pdfImage = JPEGFactory.createFromImage(document, image.toOpaqueRgb())
                    val page = PDPage(PDRectangle(pageWidth.toFloat(), pageHeight.toFloat()))
                    document.addPage(page)

                    // An index past the end of itemRects falls back to the margin area.
                    val area = resolveImageArea(itemRects.getOrNull(index), pageWidth, pageHeight, pageMargin)
                    // Any fitMode other than "cover" behaves as contain.
                    val cover = fitMode == "cover"
                    // For a 500×300 area and a 1000×1000 image, contain gives min(0.5, 0.3) = 0.3,
                    // so 300×300. Cover gives 0.5, so 500×500, which overflows and is clipped.
                    val scale = if (cover) {
                        max(area.width / pdfImage.width, area.height / pdfImage.height)
                    } else {
                        min(area.width / pdfImage.width, area.height / pdfImage.height)
                    }
                    val drawWidth = pdfImage.width * scale
                    val drawHeight = pdfImage.height * scale
                    // This centres the image in the area; in the contain example drawX is area.x +
                    // 100.
                    val drawX = area.x + (area.width - drawWidth) / 2
                    // PDF y grows upward while area.y is measured from the top. With pageHeight
                    // 800, y 100 and height 300, the area's bottom edge is at 400.
                    val drawY = pageHeight - area.y - area.height + (area.height - drawHeight) / 2
                    PDPageContentStream(document, page).use { contentStream ->
                        if (cover) {
                            // In cover mode, clipping to the area hides the parts of the image
                            // that overflow it.
                            contentStream.addRect(
                                area.x.toFloat(),
                                (pageHeight - area.y - area.height).toFloat(),
                                area.width.toFloat(),
                                area.height.toFloat(),
                            )
                            contentStream.clip()
                        }
                        contentStream.drawImage(
                            pdfImage,
                            drawX.toFloat(),
                            drawY.toFloat(),
                            drawWidth.toFloat(),
                            drawHeight.toFloat(),
                        )
                    }
                }
                // The file is written only after every page is built, so a failed load aborts
                // before anything is saved.
                document.save(output.toFile())
            }
        } catch (error: Throwable) {
            // If the delete itself fails, that error is attached as suppressed so the original
            // error still propagates.
            try {
                Files.deleteIfExists(output)
            } catch (cleanupError: Throwable) {
                error.addSuppressed(cleanupError)
            }
            throw error
        }
    }

    private data class PdfImageArea(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
    )

    /**
     * A rect's fractions are scaled by the page size. Without a rect the area is inset by the
     * margin: page 600 with margin 50 gives x 50 and width 500. Margin 400 would give a width
     * clamped to 1.
     */
    private fun resolveImageArea(
        rect: NormalizedImageRect?,
        pageWidth: Int,
        pageHeight: Int,
        pageMargin: Int,
    ): PdfImageArea = PdfImageArea(
        x = rect?.x?.times(pageWidth) ?: pageMargin.toDouble(),
        y = rect?.y?.times(pageHeight) ?: pageMargin.toDouble(),
        width = rect?.width?.times(pageWidth) ?: (pageWidth - pageMargin * 2).coerceAtLeast(1).toDouble(),
        height = rect?.height?.times(pageHeight) ?: (pageHeight - pageMargin * 2).coerceAtLeast(1).toDouble(),
    )
}

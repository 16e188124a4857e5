/*
 * Prints images through Java's PrinterJob in two ways. An interactive path shows the system dialog
 * for one image on one page and reports the result as an outcome value. A direct path sends a list
 * of pre-rendered pages to a named or default printer, with a fixed paper size, number of copies
 * and colour mode. Both paths scale each image to fit the imageable area without distortion and
 * centre it there. toPdfPoints sizes the paper, and isPrinterAbort lets the dialog path treat an
 * abort as a cancel.
 */
package com.ixlatia.txgj.image

import java.awt.Graphics2D
import java.awt.GraphicsEnvironment
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.awt.print.Paper
import java.awt.print.Printable
import java.awt.print.PrinterAbortException
import java.awt.print.PrinterJob
import javax.print.PrintServiceLookup
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.Chromaticity
import javax.print.attribute.standard.Copies
import kotlin.math.roundToInt

/**
 * runCatching wraps job setup, the dialog and the print call. Every throwable therefore becomes an
 * outcome: Cancelled if an abort appears anywhere in its cause chain, Failed otherwise.
 */
internal fun openSystemImagePrintDialog(
    image: BufferedImage,
    jobName: String
): SystemImagePrintOutcome {
    if (GraphicsEnvironment.isHeadless()) {
        return SystemImagePrintOutcome.Failed("当前设备不可用打印功能")
    }
    return runCatching {
        val job = PrinterJob.getPrinterJob()
        job.jobName = jobName
        // Only page 0 exists, so the job always ends after one page.
        job.setPrintable({ graphics, pageFormat, pageIndex ->
            if (pageIndex > 0) {
                Printable.NO_SUCH_PAGE
            } else {
                val g2d = graphics as Graphics2D
                val imageWidth = image.width.toDouble()
                val imageHeight = image.height.toDouble()
                // For example, a 1000×500 image on a 468×648 area gives min(0.468, 1.296) = 0.468,
                // so it is drawn 468×234. A zero-sized image gives an infinite or NaN ratio, so
                // the scale falls back to 1.0.
                val scale = minOf(
                    pageFormat.imageableWidth / imageWidth,
                    pageFormat.imageableHeight / imageHeight
                ).takeIf { it.isFinite() && it > 0.0 } ?: 1.0
                val drawWidth = imageWidth * scale
                val drawHeight = imageHeight * scale
                // Continuing the example, the image is placed 207 points below imageableY, which
                // is half of 648 − 234.
                val x = pageFormat.imageableX + (pageFormat.imageableWidth - drawWidth) / 2.0
                val y = pageFormat.imageableY + (pageFormat.imageableHeight - drawHeight) / 2.0
                g2d.setRenderingHint(
                    RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BICUBIC
                )
                g2d.setRenderingHint(
                    RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY
                )
                g2d.drawImage(
                    image,
                    x.roundToInt(),
                    y.roundToInt(),
                    drawWidth.roundToInt(),
                    drawHeight.roundToInt(),
                    null
                )
                Printable.PAGE_EXISTS
            }
        })
        // A false result means the dialog was dismissed, and nothing is sent to the printer.
        if (!job.printDialog()) {
            SystemImagePrintOutcome.Cancelled
        } else {
            job.print()
            SystemImagePrintOutcome.Completed
        }
    }.getOrElse { error ->
        if (error.isPrinterAbort()) {
            SystemImagePrintOutcome.Cancelled
        } else {
            // A null or blank message falls back to the generic text.
            SystemImagePrintOutcome.Failed(
                error.message.takeUnless { it.isNullOrBlank() }?.let { "打印失败：$it" }
                    ?: "无法打开系统打印服务"
            )
        }
    }
}

/**
 * Unlike the dialog path, this throws instead of returning an outcome. It raises
 * IllegalStateException when headless or when no printer is found, and IllegalArgumentException
 * when pages is empty. Print errors propagate to the caller.
 */
internal fun printRenderedPages(
    pages: List<BufferedImage>,
    paperSize: ImagePrintPaperSize,
    copies: Int,
    printerName: String,
    colorMode: String
) {
    if (GraphicsEnvironment.isHeadless()) {
        error("当前环境无法使用系统打印服务")
    }
    require(pages.isNotEmpty()) { "至少需要一页打印内容" }
    val job = PrinterJob.getPrinterJob()
    job.jobName = "图片打印"
    // A blank name, or a name that matches no service exactly, silently falls back to the default
    // printer.
    val requestedPrinter = printerName.takeIf { it.isNotBlank() }
    val service = requestedPrinter?.let { targetName ->
        PrintServiceLookup.lookupPrintServices(null, null).firstOrNull { it.name == targetName }
    } ?: PrintServiceLookup.lookupDefaultPrintService() ?: error("未找到可用打印机")
    job.printService = service
    // Copies is also sent as an attribute. The Copies constructor rejects values below 1.
    job.copies = copies
    val pageFormat = job.defaultPage()
    // Margins are zero, so the whole sheet is imageable. For example, 210×297 mm becomes 595×841
    // points.
    val paper = Paper().apply {
        val widthPoints = paperSize.widthMm.toPdfPoints().toDouble()
        val heightPoints = paperSize.heightMm.toPdfPoints().toDouble()
        setSize(widthPoints, heightPoints)
        setImageableArea(0.0, 0.0, widthPoints, heightPoints)
    }
    pageFormat.paper = paper
    // Page N prints list element N. An index past the end of the list ends the job.
    job.setPrintable({ graphics, orientedPageFormat, pageIndex ->
        val pageImage = pages.getOrNull(pageIndex) ?: return@setPrintable Printable.NO_SUCH_PAGE
        val g2d = graphics as Graphics2D
        val scale = minOf(
            orientedPageFormat.imageableWidth / pageImage.width,
            orientedPageFormat.imageableHeight / pageImage.height
        ).takeIf { it.isFinite() && it > 0.0 } ?: 1.0
        val drawWidth = pageImage.width * scale
        val drawHeight = pageImage.height * scale
        val x = orientedPageFormat.imageableX + (orientedPageFormat.imageableWidth - drawWidth) / 2.0
        val y = orientedPageFormat.imageableY + (orientedPageFormat.imageableHeight - drawHeight) / 2.0
        g2d.setRenderingHint(
            RenderingHints.KEY_INTERPOLATION,
            RenderingHints.VALUE_INTERPOLATION_BICUBIC
        )
        g2d.setRenderingHint(
            RenderingHints.KEY_RENDERING,
            RenderingHints.VALUE_RENDER_QUALITY
        )
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )
        g2d.drawImage(
            pageImage,
            x.roundToInt(),
            y.roundToInt(),
            drawWidth.roundToInt(),
            drawHeight.roundToInt(),
            null
        )
        Printable.PAGE_EXISTS
    }, pageFormat)
    // The comparison ignores case. Any value other than MONOCHROME, including a blank one,
    // requests colour.
    val attributes = HashPrintRequestAttributeSet().apply {
        add(Copies(copies))
        add(
            if (colorMode.equals("MONOCHROME", ignoreCase = true))
                Chromaticity.MONOCHROME else Chromaticity.COLOR
        )
    }
    job.print(attributes)
}

/**
 * Converts millimetres to points at 72 per 25.4 mm, truncated and at least 1. For example, 297.0
 * gives 841, and 0.1 gives 0, which is raised to 1.
 */
internal fun Double.toPdfPoints(): Int {
    return ((this / 25.4) * 72.0).toInt().coerceAtLeast(1)
}

/**
 * Checks this throwable and each cause in turn until a cause is null.
 */
internal fun Throwable.isPrinterAbort(): Boolean {
    generateSequence(this) { it.cause }.forEach { candidate ->
        if (candidate is PrinterAbortException) return true
    }
    return false
}

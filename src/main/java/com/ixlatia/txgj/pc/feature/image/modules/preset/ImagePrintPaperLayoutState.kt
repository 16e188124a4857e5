/*
 * Keeps the layout for printing images on paper in the session's string maps. Each file gets a
 * rectangle, given as fractions of the paper size, and a page number; the session also holds the
 * current page and the focused item. Per-file keys start with the file's absolute path, so two
 * File objects with the same path share one entry. Default rectangles come from a grid inside the
 * margin bounds, sized to each image's aspect ratio. Stored values are parsed leniently, and
 * unparsable or out-of-range entries fall back to defaults or get clamped.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import com.ixlatia.txgj.image.ImagePrintPaperSize
import com.ixlatia.txgj.image.ImagePrintParameters
import com.ixlatia.txgj.pc.feature.image.workbench.indexOfWorkbenchFile
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import java.io.File
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.sqrt

/**
 * An item's place on the paper, as fractions of the paper width and height.
 */
internal data class PrintItemRect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float,
)

/**
 * The area inside the paper margins, as fractions of the paper width and height.
 */
internal data class PrintContentBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    /**
     * Derived, not stored, so a copy made with new edges always gets a matching width.
     */
    val width: Float
        get() = right - left

    val height: Float
        get() = bottom - top
}

/**
 * Resolves the rectangle, which may store it, and then writes it with five decimals. Locale.US
 * forces a dot as the decimal mark, so the commas only separate fields. For example, (0.05, 0.1,
 * 0.3, 0.2) becomes "0.05000,0.10000,0.30000,0.20000".
 */
internal fun PresetImageFeatureSession.printRectParameter(file: File, index: Int, sourceCount: Int): String {
    val rect = ensurePrintItemRect(file, index, sourceCount)
    return "%.5f,%.5f,%.5f,%.5f".format(Locale.US, rect.x, rect.y, rect.width, rect.height)
}

/**
 * A blank stored path counts as no focus.
 */
internal fun PresetImageFeatureSession.focusedPrintItemPath(): String? {
    return transientValues["printFocusedItemPath"]?.takeIf(String::isNotBlank)
}

/**
 * Passing null clears the focus rather than storing an empty value.
 */
internal fun PresetImageFeatureSession.focusPrintItem(file: File?) {
    if (file == null) {
        clearPrintItemFocus()
    } else {
        transientValues["printFocusedItemPath"] = file.absolutePath
    }
}

internal fun PresetImageFeatureSession.clearPrintItemFocus() {
    transientValues.remove("printFocusedItemPath")
}

/**
 * Compares absolute paths, so a File with the same path matches even if it is a different object.
 */
internal fun PresetImageFeatureSession.isPrintItemFocused(file: File): Boolean {
    return focusedPrintItemPath() == file.absolutePath
}

private fun PresetImageFeatureSession.focusedPrintPageIndex(): Int? {
    return transientValues["printFocusedPageIndex"]?.toIntOrNull()
}

internal fun PresetImageFeatureSession.clearPrintPageFocus() {
    transientValues.remove("printFocusedPageIndex")
}

internal fun PresetImageFeatureSession.resetPrintPaperLayout() {
    transientValues.removeWhere {
        (it.value.startsWith("printItem:") || it.value == "printFocusedItemPath" || it.value == "printFocusedPageIndex")
    }
}

/**
 * printPageCount is at least 1, so the range 0..pageCount-1 is never empty. A missing or bad value
 * gives page 0.
 */
internal fun PresetImageFeatureSession.currentPrintPageIndex(sourceCount: Int): Int {
    val pageCount = printPageCount(sourceCount)
    return (transientValues["printCurrentPageIndex"]?.toIntOrNull() ?: 0).coerceIn(0, pageCount - 1)
}

/**
 * In single-image mode each file's page is its position in the list. Otherwise the stored page is
 * clamped to the current page count, and a missing entry gives page 0.
 */
internal fun PresetImageFeatureSession.printPageIndex(file: File, index: Int, sourceCount: Int): Int {
    if (selectedValues["printPageMode"] == "SINGLE_IMAGE_PAGE") {
        return index
    }
    return transientValues[printItemKeyPrefix(file) + "page"]
        ?.toIntOrNull()
        ?.coerceIn(0, printPageCount(sourceCount) - 1)
        ?: 0
}

/**
 * Single-image mode uses one page per file. Otherwise the stored count is clamped to
 * 1..sourceCount, so there are never more pages than files. Zero files still gives 1.
 */
internal fun PresetImageFeatureSession.printPageCount(sourceCount: Int): Int {
    val maxPageCount = sourceCount.coerceAtLeast(1)
    if (selectedValues["printPageMode"] == "SINGLE_IMAGE_PAGE") {
        return maxPageCount
    }
    return transientValues["printPageCount"]?.toIntOrNull()?.coerceIn(1, maxPageCount) ?: 1
}

/**
 * Brings page state in line with the given file list. An empty list leaves everything untouched.
 */
internal fun PresetImageFeatureSession.ensurePrintPages(files: List<File>, selectedFile: File?) {
    if (files.isEmpty()) {
        return
    }
    val sourceCount = files.size
    if (selectedValues["printPageMode"] == "SINGLE_IMAGE_PAGE") {
        transientValues["printPageCount"] = sourceCount.toString()
        // Single-image mode: the current page follows the selected file's position, or keeps the
        // old page, clamped, if the file is not in the list.
        val selectedIndex = selectedFile?.let { file ->
            files.indexOfWorkbenchFile(file).takeIf { it >= 0 }
        }
        transientValues["printCurrentPageIndex"] =
            (selectedIndex ?: currentPrintPageIndex(sourceCount)).toString()
        focusedPrintPageIndex()?.let { pageIndex ->
            transientValues["printFocusedPageIndex"] =
                pageIndex.coerceIn(0, files.lastIndex).toString()
        }
        return
    }
    val pageCount = printPageCount(sourceCount)
    val currentPageIndex = currentPrintPageIndex(sourceCount)
    // Any file with a missing or out-of-range page goes back to page 0, so later lookups always
    // land on an existing page.
    files.forEach { file ->
        val key = printItemKeyPrefix(file) + "page"
        val page = transientValues[key]?.toIntOrNull()
        if (page == null || page !in 0 until pageCount) {
            transientValues[key] = "0"
        }
    }
    val selectedIndex = if (selectedFile == null) -1 else files.indexOfWorkbenchFile(selectedFile)
    // If the current page is empty, the selected file moves onto it. Otherwise the view jumps to
    // the selected file's page, so the selection stays visible.
    if (selectedFile != null && selectedIndex >= 0) {
        val currentPageHasFiles = files.indices.any { index ->
            printPageIndex(files[index], index, sourceCount) == currentPageIndex
        }
        if (!currentPageHasFiles) {
            // An empty current page receives the selected file.
            transientValues[printItemKeyPrefix(selectedFile) + "page"] = currentPageIndex.toString()
        } else {
            transientValues["printCurrentPageIndex"] = printPageIndex(selectedFile, selectedIndex, sourceCount).toString()
        }
    }
    // Clamps again because the value written above may be missing, or may come from before the
    // page count shrank.
    transientValues["printCurrentPageIndex"] =
        (transientValues["printCurrentPageIndex"]?.toIntOrNull() ?: currentPageIndex)
            .coerceIn(0, pageCount - 1)
            .toString()
    focusedPrintPageIndex()?.let { pageIndex ->
        transientValues["printFocusedPageIndex"] =
            pageIndex.coerceIn(0, pageCount - 1).toString()
    }
}

/**
 * Reads the image's pixel size only when no stored rectangle is used.
 */
internal fun PresetImageFeatureSession.ensurePrintItemRect(
    file: File,
    index: Int,
    sourceCount: Int,
): PrintItemRect {
    return resolvePrintItemRect(file, index, sourceCount) { file.readPrintItemAspectRatio() }
}

/**
 * Takes a known aspect ratio instead of reading the file. Null means unknown.
 */
internal fun PresetImageFeatureSession.ensurePrintItemRect(
    file: File,
    index: Int,
    sourceCount: Int,
    imageAspectRatio: Float?,
): PrintItemRect {
    return resolvePrintItemRect(file, index, sourceCount) { imageAspectRatio }
}

private fun PresetImageFeatureSession.resolvePrintItemRect(
    file: File,
    index: Int,
    sourceCount: Int,
    imageAspectRatio: () -> Float?,
): PrintItemRect {
    // A stored rectangle counts only when it is marked "aspect-v1". It is refitted to the current
    // margins and written back only if the fit changed.
    val prefix = printItemKeyPrefix(file)
    val stored = printItemRect(file)
    if (stored != null && transientValues[prefix + "layout"] == "aspect-v1") {
        val fitted = stored.coerceWithin(printContentBounds())
        if (fitted != stored) {
            setPrintItemRect(file, fitted, "aspect-v1")
        }
        return fitted
    }
    val aspectRatio = imageAspectRatio()
    // When the aspect ratio is unknown, the square default is returned but not stored, so a later
    // call with a ratio can still store a fitted rectangle.
    val fitted = defaultPrintItemRect(index, sourceCount, aspectRatio ?: 1f)
    if (aspectRatio != null) {
        setPrintItemRect(file, fitted, "aspect-v1")
    }
    return fitted
}

/**
 * Overwrites any stored rectangle with the grid default for this position.
 */
internal fun PresetImageFeatureSession.resetPrintItem(file: File, index: Int, sourceCount: Int) {
    setPrintItemRect(
        file = file,
        rect = defaultPrintItemRect(index, sourceCount, file.readPrintItemAspectRatio()),
        layoutVersion = "aspect-v1",
    )
}

private fun PresetImageFeatureSession.printItemRect(file: File): PrintItemRect? {
    val prefix = printItemKeyPrefix(file)
    val x = transientValues[prefix + "x"]?.toFloatOrNull()?.takeIf { it.isFinite() }
    val y = transientValues[prefix + "y"]?.toFloatOrNull()?.takeIf { it.isFinite() }
    val width = transientValues[prefix + "w"]?.toFloatOrNull()?.takeIf { it.isFinite() }
    val height = transientValues[prefix + "h"]?.toFloatOrNull()?.takeIf { it.isFinite() }
    // All four values must parse as finite numbers. Otherwise there is no stored rectangle and the
    // caller computes a default.
    if (x == null || y == null || width == null || height == null) return null
    return PrintItemRect(
        x.coerceIn(0f, 1f),
        y.coerceIn(0f, 1f),
        width.coerceIn(0.05f, 1f),
        height.coerceIn(0.05f, 1f),
    )
}

/**
 * Width and height are clamped first, so x and y can be kept far enough in that the rectangle
 * stays on the paper. A null layoutVersion keeps the existing marker.
 */
private fun PresetImageFeatureSession.setPrintItemRect(file: File, rect: PrintItemRect, layoutVersion: String?) {
    val prefix = printItemKeyPrefix(file)
    val width = rect.width.coerceIn(0.05f, 1f)
    val height = rect.height.coerceIn(0.05f, 1f)
    transientValues[prefix + "x"] = rect.x.coerceIn(0f, 1f - width).toString()
    transientValues[prefix + "y"] = rect.y.coerceIn(0f, 1f - height).toString()
    transientValues[prefix + "w"] = width.toString()
    transientValues[prefix + "h"] = height.toString()
    if (layoutVersion != null) {
        transientValues[prefix + "layout"] = layoutVersion
    }
}

/**
 * Lays items out on a grid of at most 4 columns inside the margins, with 0.025 gaps, and centres
 * each item in its cell at its aspect ratio. Example: 5 files and bounds of 0.9 by 0.9 give 3
 * columns and 2 rows, cells of 0.2833 by 0.4375. Index 4 is column 1, row 1. A square image is
 * 0.2833 wide and high, offset (0.4375-0.2833)/2 ≈ 0.077 down in its cell.
 */
internal fun PresetImageFeatureSession.defaultPrintItemRect(index: Int, sourceCount: Int, imageAspectRatio: Float): PrintItemRect {
    val bounds = printContentBounds()
    val count = sourceCount.coerceAtLeast(1)
    val columns = ceil(sqrt(count.toDouble())).toInt().coerceAtMost(4)
    val rows = ceil(count / columns.toDouble()).toInt()
    val gap = 0.025f
    val cellWidth = ((bounds.width - gap * (columns - 1)) / columns).coerceAtLeast(0.05f)
    val cellHeight = ((bounds.height - gap * (rows - 1)) / rows).coerceAtLeast(0.05f)
    val column = index % columns
    val row = index / columns
    // A NaN, infinite, zero or negative ratio is treated as square.
    val targetAspect = imageAspectRatio.takeIf { it.isFinite() && it > 0f } ?: 1f
    val cellAspect = cellWidth / cellHeight
    val width: Float
    val height: Float
    // An image wider than its cell, relative to height, fills the cell width; otherwise it fills
    // the cell height.
    if (targetAspect >= cellAspect) {
        // 按宽高比把图片放进 cell 内并居中
        width = cellWidth
        height = (cellWidth / targetAspect).coerceIn(0.05f, cellHeight)
    } else {
        height = cellHeight
        width = (cellHeight * targetAspect).coerceIn(0.05f, cellWidth)
    }
    return PrintItemRect(
        x = bounds.left + column * (cellWidth + gap) + (cellWidth - width) / 2f,
        y = bounds.top + row * (cellHeight + gap) + (cellHeight - height) / 2f,
        width = width,
        height = height,
    )
}

/**
 * 安全读取图片像素尺寸（不会抛异常）。失败时返回 1f 作为默认宽高比。
 */
internal fun File.readPrintItemAspectRatio(): Float {
    // Any exception, or a ratio that is not finite and positive, such as one from a zero height,
    // gives 1f.
    return runCatching {
        val size = this.readImagePixelSize()
        size.width.toFloat() / size.height.toFloat()
    }.getOrDefault(1f).takeIf { it.isFinite() && it > 0f } ?: 1f
}

/**
 * Takes the base size from the preset or the custom millimetre fields and passes it through
 * oriented with the orientation choice.
 */
internal fun PresetImageFeatureSession.printPaperSpec(): ImagePrintPaperSize {
    return basePrintPaperSpec().oriented(selectedValues["printOrientation"])
}

private fun PresetImageFeatureSession.basePrintPaperSpec(): ImagePrintPaperSize {
    return ImagePrintParameters.resolvePaperSize(
        selectedValues["printPaperPreset"],
        textValues["printPaperWidthMm"]?.toDoubleOrNull(),
        textValues["printPaperHeightMm"]?.toDoubleOrNull(),
    )
}

private fun printItemKeyPrefix(file: File): String {
    return "printItem:${file.absolutePath}:"
}

/**
 * Converts the margin to a fraction of each paper side. The 0.475 cap leaves content at least 0.05
 * wide and high, the smallest size coerceWithin uses. For example, 10 mm on 210 mm paper gives
 * left ≈ 0.0476.
 */
private fun PresetImageFeatureSession.printContentBounds(): PrintContentBounds {
    val paper = printPaperSpec()
    val marginMm = ImagePrintParameters.resolveMarginMm(textValues["printMarginMm"])
    val right = (marginMm / paper.widthMm).toFloat().coerceIn(0f, 0.475f)
    val bottom = (marginMm / paper.heightMm).toFloat().coerceIn(0f, 0.475f)
    return PrintContentBounds(
        left = right,
        top = bottom,
        right = 1f - right,
        bottom = 1f - bottom,
    )
}

/**
 * Raises the upper limit to start when size exceeds the span, so coerceIn never gets an empty
 * range. Example: start 0.05, end 0.95, size 0.3 gives starts in 0.05..0.65.
 */
private fun Float.coerceStartWithin(start: Float, end: Float, size: Float): Float {
    val maxStart = (end - size).coerceAtLeast(start)
    return coerceIn(start, maxStart)
}

/**
 * Shrinks an oversized rectangle to the content area and slides it inside, keeping items within
 * the margins after the paper or margin changes.
 */
private fun PrintItemRect.coerceWithin(bounds: PrintContentBounds): PrintItemRect {
    val width = width.coerceIn(0.05f, bounds.width)
    val height = height.coerceIn(0.05f, bounds.height)
    return copy(
        x = x.coerceStartWithin(bounds.left, bounds.right, width),
        y = y.coerceStartWithin(bounds.top, bounds.bottom, height),
        width = width,
        height = height,
    )
}

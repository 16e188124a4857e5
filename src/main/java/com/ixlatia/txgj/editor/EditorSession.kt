package com.ixlatia.txgj.editor

import java.util.concurrent.atomic.AtomicLong

/**
 * Starts from System.nanoTime(), so the first token is not a fixed value.
 */
internal val DocumentTokens = AtomicLong(System.nanoTime())

internal fun EditorPreview.cropSelection(selection: EditorSelection): EditorPreview? {
    val left = selection.x.coerceIn(0, width)
    val top = selection.y.coerceIn(0, height)
    // Long sums avoid Int overflow. On a 10x10 preview, x=8 and width=5 give right=10 and a crop
    // width of 2.
    val right = (selection.x.toLong() + selection.width).coerceIn(0L, width.toLong()).toInt()
    val bottom = (selection.y.toLong() + selection.height).coerceIn(0L, height.toLong()).toInt()
    // A selection outside the preview or of zero size returns null.
    if (right <= left || bottom <= top) return null
    val cropWidth = right - left
    val cropHeight = bottom - top
    val cropped = ByteArray(cropWidth * cropHeight * 4)
    for (row in 0 until cropHeight) {
        // Row-major byte offset: each pixel takes four bytes.
        val source = ((top + row) * width + left) * 4
        rgba.copyInto(
            destination = cropped,
            destinationOffset = row * cropWidth * 4,
            startIndex = source,
            endIndex = source + cropWidth * 4,
        )
    }
    return EditorPreview(cropWidth, cropHeight, cropped)
}

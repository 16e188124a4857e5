/*
 * Turns text-extraction output into a white image 1200 px wide with a fixed title, a divider bar
 * and wrapped body text. The body is measured on a 1×1 scratch graphics and wrapped to 1024 px
 * (width minus two 88 px paddings). Lines past the height cap are dropped, and the last kept line
 * gets an ellipsis. Wrapping first splits on '\n', then fills each line with locale line-break
 * segments. A segment wider than a whole line is split code point by code point.
 */
package com.ixlatia.txgj.image

import java.awt.Color
import java.awt.Font
import java.awt.FontMetrics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.text.BreakIterator
import java.util.Locale

private val TextExtractTitleColor = Color(31, 41, 55)

private val TextExtractBodyColor = Color(55, 65, 81)

private val TextExtractDividerColor = Color(229, 231, 235)

/** 将文字提取结果生成 1200px 宽的白底图片。 */
fun renderTextExtractResult(text: String): BufferedImage {
    val content = text.trim()
    require(content.isNotEmpty()) { "暂无可保存文字" }

    val width = 1_200
    val padding = 88
    val top = 116
    val titleBottom = 156
    val bodyTop = 208
    val bottomReserved = 80
    val lineHeight = 52
    val titleFont = Font(Font.SANS_SERIF, Font.BOLD, 48)
    val bodyFont = Font(Font.SANS_SERIF, Font.PLAIN, 32)
    val measureImage = BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)
    val measureGraphics = measureImage.createGraphics()
    val lines = try {
        measureGraphics.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
        )
        measureGraphics.getFontMetrics(bodyFont).wrapTextExtractLines(
            text = content,
            maximumWidth = width - padding * 2,
        )
    } finally {
        measureGraphics.dispose()
    }

    // 按最大画布高度计算可显示的行数，超出部分以省略号结尾。
    val visibleLineCapacity = ((8_000 - bodyTop - bottomReserved) / lineHeight).coerceAtLeast(1)
    val visibleLines = lines.take(visibleLineCapacity).toMutableList()
    if (lines.size > visibleLineCapacity && visibleLines.isNotEmpty()) {
        visibleLines[visibleLines.lastIndex] = visibleLines.last().withTextExtractEllipsis()
    }

    // Three lines give 208 + 156 + 80 = 444, which is raised to 640. At 148 lines the height is
    // 208 + 7696 + 80 = 7984.
    val height = (bodyTop + visibleLines.size.coerceAtLeast(1) * lineHeight + bottomReserved)
        .coerceIn(640, 8_000)
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics = image.createGraphics()
    graphics.useQuality {
        color = Color.WHITE
        fillRect(0, 0, image.width, image.height)

        color = TextExtractTitleColor
        font = titleFont
        drawString("文字提取结果", padding, top)

        color = TextExtractDividerColor
        fillRoundRect(padding, titleBottom, image.width - padding * 2, 4, 4, 4)

        color = TextExtractBodyColor
        font = bodyFont
        // Adding the ascent puts the top of the first line's glyphs at bodyTop, because drawString
        // positions text by its baseline.
        var baseline = bodyTop + fontMetrics.ascent
        // A line whose descent would reach the bottom reserve is skipped. The baseline moves down
        // only after a line is drawn.
        visibleLines.forEach { line ->
            if (baseline + fontMetrics.descent <= image.height - bottomReserved) {
                drawString(line, padding, baseline)
                baseline += lineHeight
            }
        }
    }
    return image
}

private fun FontMetrics.wrapTextExtractLines(
    text: String,
    maximumWidth: Int,
): List<String> {
    return buildList {
        // An empty paragraph becomes an empty line, so blank lines in the source keep their
        // vertical space.
        text.split('\n').forEach { paragraph ->
            if (paragraph.isEmpty()) {
                add("")
            } else {
                addAll(paragraph.wrapTextExtractParagraph(this@wrapTextExtractLines, maximumWidth))
            }
        }
    }
}

private fun String.wrapTextExtractParagraph(
    metrics: FontMetrics,
    maximumWidth: Int,
): List<String> {
    val breakIterator = BreakIterator.getLineInstance(Locale.getDefault())
    breakIterator.setText(this)
    val output = mutableListOf<String>()
    val current = StringBuilder()
    var start = breakIterator.first()
    var end = breakIterator.next()

    while (end != BreakIterator.DONE) {
        val segment = substring(start, end)
        val candidate = current.toString() + segment
        // The current line is flushed before a segment that would push it past the width. Trailing
        // spaces are trimmed so they never count as content.
        if (current.isNotEmpty() && metrics.stringWidth(candidate) > maximumWidth) {
            output += current.toString().trimEnd()
            current.clear()
        }
        // The segment is appended character by character, so a segment still too wide after a
        // flush is broken mid-segment.
        current.appendTextExtractSegment(segment, metrics, maximumWidth, output)
        start = end
        end = breakIterator.next()
    }
    if (current.isNotEmpty()) output += current.toString().trimEnd()
    // A paragraph with no break segments still yields one line.
    return output.ifEmpty { listOf("") }
}

private fun StringBuilder.appendTextExtractSegment(
    segment: String,
    metrics: FontMetrics,
    maximumWidth: Int,
    output: MutableList<String>,
) {
    var index = 0
    while (index < segment.length) {
        // Iterating by code point keeps surrogate pairs together on one line.
        val codePoint = segment.codePointAt(index)
        val character = String(Character.toChars(codePoint))
        if (isNotEmpty() && metrics.stringWidth(this.toString() + character) > maximumWidth) {
            output += this.toString().trimEnd()
            clear()
        }
        append(character)
        index += Character.charCount(codePoint)
    }
}

private fun String.withTextExtractEllipsis(): String {
    val trimmed = trimEnd()
    if (trimmed.endsWith("……")) return trimmed
    // Up to two characters are dropped to make room for the two-character ellipsis: "abcdef"
    // becomes "abcd……", and "a" becomes "……".
    return trimmed.dropLast(minOf(2, trimmed.length)) + "……"
}

/*
 * Renders an EditorTextSpec into a padded pixel buffer with Skia's paragraph layout: validate the
 * input, probe the requested family for warnings, lay out once unbounded to measure natural width,
 * lay out again at that width for height, then paint and read back pixels with baseline and
 * padding metadata.
 */
package com.ixlatia.txgj.editor

import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Surface
import org.jetbrains.skia.paragraph.FontCollection
import org.jetbrains.skia.paragraph.ParagraphBuilder
import org.jetbrains.skia.paragraph.ParagraphStyle
import org.jetbrains.skia.paragraph.TextStyle

fun rasterizeEditorText(spec: EditorTextSpec): RasterizedEditorText {
    require(spec.text.isNotBlank()) { "请输入文字。" }
    require(spec.text.length <= 10_000) { "单个文字图层最多支持 10000 个字符。" }
    require(spec.fontSize in 1f..512f && spec.fontSize.isFinite()) { "字号须在 1 到 512 之间。" }

    val fontMgr = FontMgr.default
    val warnings = mutableListOf<String>()
    // A blank family falls back to a logical name, and logical generic names skip the probe below,
    // so only concrete families are checked.
    val requestedFamily = spec.fontFamily.trim().ifBlank { "sans-serif" }
    val logicalFamilies = setOf("sans-serif", "serif", "monospace", "system-ui", "cursive", "fantasy")
    if (requestedFamily.lowercase() !in logicalFamilies) {
        fontMgr.matchFamilyStyle(requestedFamily, FontStyle.NORMAL)?.use { typeface ->
            if (typeface.getStringGlyphs(spec.text).any { it.toInt() == 0 }) {
                warnings.add("部分文字使用了系统后备字体；请检查中文及特殊字符的显示效果。")
            }
        } ?: warnings.add("未找到字体“$requestedFamily”，已使用系统后备字体。")
    }

    // Padding is 20% of the font size but at least 2 px: size 20 gives 4, and size 5 gives 2.
    val textPadding = max(2, kotlin.math.ceil(spec.fontSize * 0.2f).toInt())
    FontCollection().use { fontCollection ->
        fontCollection.setDefaultFontManager(fontMgr).setEnableFallback(true)
        TextStyle().use { textStyle ->
            textStyle.fontFamilies = arrayOf(
                requestedFamily,
                "PingFang SC",
                "Microsoft YaHei",
                "Noto Sans CJK SC",
                "sans-serif",
            )
            textStyle.fontSize = spec.fontSize
            textStyle.color = parseEditorColor(spec.color)
            textStyle.locale = "zh-Hans"
            ParagraphStyle().use { paragraphStyle ->
                paragraphStyle.textStyle = textStyle
                ParagraphBuilder(paragraphStyle, fontCollection).use { builder ->
                    builder.addText(spec.text)
                    builder.build().use { paragraph ->
                        paragraph.layout(16384f)
                        // Intrinsic width is capped at the layout limit, rounded up and padded on
                        // both sides; at size 20, text 100.3 wide gives 101 + 8 = 109.
                        val width = kotlin.math.ceil(
                            min(paragraph.maxIntrinsicWidth, 16384f),
                        ).toInt().coerceAtLeast(1) + textPadding * 2
                        // The second layout runs at the final content width, so wrapping and
                        // height match what will be painted.
                        paragraph.layout(width.toFloat() - textPadding * 2f)
                        val height = kotlin.math.ceil(paragraph.height).toInt().coerceAtLeast(1) + textPadding * 2
                        checkImageSize(width, height)
                        // Characters that no font could supply abort rendering, unlike the earlier
                        // warning.
                        if (paragraph.unresolvedGlyphsCount > 0) {
                            throw EditorException("系统字体缺少部分字符，无法完整渲染。请安装所需字体或更换字体。")
                        }
                        Surface.makeRasterN32Premul(width, height).use { surface ->
                            surface.canvas.clear(0)
                            paragraph.paint(surface.canvas, textPadding.toFloat(), textPadding.toFloat())
                            Bitmap().use { bitmap ->
                                val info = rgbaInfo(width, height)
                                check(bitmap.allocPixels(info)) { "文字图层内存分配失败。" }
                                check(surface.readPixels(bitmap, 0, 0)) { "无法读取文字图层。" }
                                // The row stride assumes four bytes per pixel.
                                val pixels = bitmap.readPixels(info, width * 4, 0, 0)
                                    ?: throw EditorException("无法读取文字像素。")
                                return RasterizedEditorText(
                                    pixels = EditorPreview(width, height, pixels),
                                    baseline = paragraph.alphabeticBaseline + textPadding,
                                    textWidth = paragraph.maxIntrinsicWidth,
                                    padding = textPadding,
                                    warnings = warnings,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

private fun parseEditorColor(value: String): Int {
    val hex = value.removePrefix("#")
    // Length is checked before parsing, so only six or eight hex digits reach toLongOrNull.
    require(hex.length == 6 || hex.length == 8) { "颜色必须是 #RRGGBB 或 #RRGGBBAA。" }
    val rawValue = hex.toLongOrNull(16) ?: throw EditorException("颜色格式无效。")
    return if (hex.length == 6) {
        (0xFF000000L or rawValue).toInt()
    } else {
        ((rawValue and 0xFF) shl 24 or (rawValue ushr 8)).toInt()
    }
}

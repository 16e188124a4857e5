/*
 * Computes collage geometry as a paper size plus one tile rectangle per source image. Template
 * mode takes a fixed paper from the ratio id and splits it by a named template. Stitch mode first
 * sizes each image, then shrinks the whole set to a canvas cap, and then places the images in a
 * row or column with gaps. In stitch mode the paper is the content extent plus the border on each
 * side. Spacing inputs are clamped to finite ranges both in calculate and in the string resolvers,
 * and templateIdsFor and resolveTemplateId list and pick the templates offered for a ratio and
 * image count.
 */
package com.ixlatia.txgj.image

import kotlin.math.ceil
import kotlin.math.max

internal object CollageLayout {
    fun calculate(
        sourceSizes: List<CollageLayoutItem>,
        mode: String,
        ratioId: String,
        templateId: String,
        stitchDirection: String,
        stitchSizeMode: String,
        gapPx: Float,
        borderPx: Float,
    ): CollageLayoutSpec {
        // Gap is clamped to 0..32 and border to 0..48, the same limits resolveGapPx and
        // resolveBorderPx use; a NaN or infinite input becomes 0.
        val safeGapPx = coerceFiniteSpacing(gapPx, defaultValue = 0f, maxValue = 32f)
        val safeBorderPx = coerceFiniteSpacing(borderPx, defaultValue = 0f, maxValue = 48f)

        // Any mode other than exactly "ImageStitch" takes the template path, which ignores gap,
        // border, direction and size mode and yields one rect per source item.
        if (mode != "ImageStitch") {
            val paper = templatePaper(ratioId)
            return CollageLayoutSpec(paper, templateRects(templateId, sourceSizes.size, paper))
        }

        // The order matters: sizes are normalized first, then the canvas cap is applied to the
        // final sizes, and only then are positions assigned from them.
        val sizedItems = fitStitchCanvas(
            items = stitchItems(
                items = sourceSizes,
                direction = stitchDirection,
                sizeMode = stitchSizeMode,
            ),
            direction = stitchDirection,
            gapPx = safeGapPx,
            borderPx = safeBorderPx,
        )
        val contentRects = stitchRects(
            items = sizedItems,
            direction = stitchDirection,
            gapPx = safeGapPx,
        )
        // Rects start at the content origin, so the largest right and bottom give the content
        // extent; an empty list gives 1x1. Rects are not shifted by the border here. For example,
        // two horizontal 800x600 images with gap 10 and border 20 end at 800 and 1610, which gives
        // paper 1650x640.
        val contentWidth = contentRects.maxOfOrNull { it.right } ?: 1f
        val contentHeight = contentRects.maxOfOrNull { it.bottom } ?: 1f
        val paper = CollagePaperSpec(
            width = contentWidth + safeBorderPx * 2f,
            height = contentHeight + safeBorderPx * 2f,
        )
        return CollageLayoutSpec(
            paper = paper,
            rects = contentRects,
        )
    }

    /**
     * Parses the trimmed string; null, unparsable or non-finite text gives 0, and the result is
     * clamped to 0..32, so " 40 " gives 32 and "-5" gives 0.
     */
    fun resolveGapPx(parameterValue: String?): Float =
        resolveSpacing(parameterValue, defaultValue = 0f, maxValue = 32f)

    fun resolveBorderPx(parameterValue: String?): Float =
        resolveSpacing(parameterValue, defaultValue = 0f, maxValue = 48f)

    /**
     * Any other ratio id, including "square", gets a 1200x1200 paper.
     */
    private fun templatePaper(ratioId: String): CollagePaperSpec = when (ratioId) {
        "wide" -> CollagePaperSpec(1600f, 900f)
        "story" -> CollagePaperSpec(900f, 1600f)
        "portrait" -> CollagePaperSpec(900f, 1200f)
        "landscape" -> CollagePaperSpec(1200f, 900f)
        else -> CollagePaperSpec(1200f, 1200f)
    }

    private fun stitchItems(
        items: List<CollageLayoutItem>,
        direction: String,
        sizeMode: String,
    ): List<CollageLayoutItem> {
        // Zero, negative or non-finite sizes become 1, so the later divisions by width or height
        // never divide by zero.
        val sized = items.map {
            CollageLayoutItem(positiveOrOne(it.width), positiveOrOne(it.height))
        }
        if (sized.isEmpty()) return emptyList()

        // The cross axis runs across the stitch: height for "Horizontal" and width for any other
        // direction.
        val maxCross = if (direction == "Horizontal") {
            sized.maxOf { it.height }
        } else {
            sized.maxOf { it.width }
        }
        // Caps the largest cross dimension at 1440 and never enlarges; a tallest height of 2880
        // gives a scale of 0.5 and a cross of 1440.
        val uniformScale = minOf(1f, 1440f / maxCross)
        val originalCenterCross = maxCross * uniformScale

        // "OriginalCenter" applies one shared scale, so relative sizes are kept. Any other mode
        // scales each item so its cross dimension equals originalCenterCross; for horizontal
        // heights of 2880 and 720, the 720 image is scaled by 2 to reach 1440.
        return sized.map { item ->
            val scale = when (sizeMode) {
                "OriginalCenter" -> uniformScale
                else -> if (direction == "Horizontal") {
                    originalCenterCross / item.height
                } else {
                    originalCenterCross / item.width
                }
            }
            // Scaling keeps the aspect ratio but floors each side at 1 px.
            CollageLayoutItem(
                width = max(1f, item.width * scale),
                height = max(1f, item.height * scale),
            )
        }
    }

    // Scales the items down so the stitched canvas stays within 16384 px along the stitch axis.
    private fun fitStitchCanvas(
        items: List<CollageLayoutItem>,
        direction: String,
        gapPx: Float,
        borderPx: Float,
    ): List<CollageLayoutItem> {
        if (items.isEmpty()) return items
        val totalSpan = if (direction == "Horizontal") {
            // The span is summed in Double to reduce rounding across many items.
            items.sumOf { it.width.toDouble() }.toFloat()
        } else {
            items.sumOf { it.height.toDouble() }.toFloat()
        }
        // n items have n-1 gaps between them.
        val gaps = gapPx * (items.size - 1)
        val border = borderPx * 2f
        val fixedSpan = gaps + border
        // The space left for images is never below 1, even when gaps and border alone exceed
        // 16384.
        val availableSpan = (16_384f - fixedSpan).coerceAtLeast(1f)
        // Example: total width 20000 with 3 items, gap 32 and border 48 gives a fixed span of
        // 64+96=160 and an available span of 16224, so the scale is about 0.811. Both sides are
        // scaled, so the aspect ratio is kept.
        val scale = minOf(1f, availableSpan / totalSpan.coerceAtLeast(1f))
        if (scale >= 1f) return items
        return items.map {
            CollageLayoutItem(
                width = max(1f, it.width * scale),
                height = max(1f, it.height * scale),
            )
        }
    }

    /**
     * A null ratio is treated as "square". A given template id is kept only if it is offered for
     * this ratio and count, otherwise the first offered id is used. The offered list always holds
     * grid or left_big_right_stack, so first() always has an element.
     */
    fun resolveTemplateId(templateId: String?, ratioId: String?, imageCount: Int): String {
        val ids = templateIdsFor(ratioId ?: "square", imageCount)
        return templateId?.takeIf { it in ids } ?: ids.first()
    }

    fun templateIdsFor(ratioId: String, count: Int): List<String> {
        // Counts below 2 or above 9 are treated as 2 or 9.
        val safeCount = count.coerceIn(2, 9)
        val countIds = when (safeCount) {
            2, 3 -> listOf("left_big_right_stack", "top_big_bottom_two")
            4 -> listOf("grid", "left_big_right_stack", "top_big_bottom_two")
            5 -> listOf("mosaic", "grid", "left_big_right_stack", "top_big_bottom_two")
            6 -> listOf("grid", "mosaic", "left_big_right_stack")
            7 -> listOf("grid", "mosaic", "left_big_right_stack", "top_big_bottom_two")
            8 -> listOf("grid", "mosaic")
            else -> listOf("grid", "mosaic", "left_big_right_stack", "top_big_bottom_two")
        }
        val preferred = when (ratioId) {
            "wide", "landscape" -> listOf(
                "left_big_right_stack",
                "right_big_left_stack",
                "grid",
                "top_big_bottom_two",
                "bottom_big_top_stack",
                "mosaic",
            )
            "story", "portrait" -> listOf(
                "top_big_bottom_two",
                "bottom_big_top_stack",
                "grid",
                "left_big_right_stack",
                "right_big_left_stack",
                "mosaic",
            )
            else -> listOf(
                "grid",
                "left_big_right_stack",
                "top_big_bottom_two",
                "right_big_left_stack",
                "bottom_big_top_stack",
                "mosaic",
            )
        }
        // Keeps the ratio's preference order restricted to the ids allowed for the count; for
        // example "wide" with 5 images gives left_big_right_stack, grid, top_big_bottom_two,
        // mosaic.
        return preferred.filter { it in countIds }
    }

    /**
     * An unrecognized id falls back to the grid layout.
     */
    private fun templateRects(templateId: String, count: Int, paper: CollagePaperSpec): List<CollageTileRect> =
        when (templateId) {
            "left_big_right_stack" -> sideBigRects(count, paper, bigFirst = true)
            "right_big_left_stack" -> sideBigRects(count, paper, bigFirst = false)
            "top_big_bottom_two" -> topBottomBigRects(count, paper, bigFirst = true)
            "bottom_big_top_stack" -> topBottomBigRects(count, paper, bigFirst = false)
            "mosaic" -> mosaicRects(count, paper)
            else -> gridRects(count, paper)
        }

    private fun gridRects(count: Int, paper: CollagePaperSpec): List<CollageTileRect> {
        if (count <= 0) return emptyList()
        // Up to 4 images use two columns, otherwise three. Rows round up, so the last row may be
        // partly empty. For 5 images on 1200x1200 the tiles are 400x600, and index 4 lands at
        // (400, 600).
        val columns = when {
            count <= 4 -> 2
            else -> 3
        }
        val rows = ceil(count.toFloat() / columns).toInt()
        val width = paper.width / columns
        val height = paper.height / rows
        return List(count) { index ->
            val column = index % columns
            val row = index / columns
            CollageTileRect(column * width, row * height, width, height)
        }
    }

    private fun sideBigRects(count: Int, paper: CollagePaperSpec, bigFirst: Boolean): List<CollageTileRect> {
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(CollageTileRect(0f, 0f, paper.width, paper.height))
        // The big tile takes 62% of the width. The rest holds the small tiles in one column for up
        // to 3 of them, otherwise two. For 6 images on 1600x900 the big tile is 992 wide and the 5
        // small cells are 304x300 in 3 rows, with one slot left empty.
        val bigWidth = paper.width * 0.62f
        val smallWidth = paper.width - bigWidth
        val smallCount = count - 1
        val columns = if (smallCount <= 3) 1 else 2
        val rows = ceil(smallCount.toFloat() / columns).toInt()
        val smallCellWidth = smallWidth / columns
        val smallCellHeight = paper.height / rows
        // With bigFirst the big tile sits on the left and the small tiles to its right; otherwise
        // the big tile sits on the right and the small tiles start at x=0. The big tile is always
        // first in the list.
        val bigLeft = if (bigFirst) 0f else smallWidth
        val smallLeft = if (bigFirst) bigWidth else 0f
        return buildList {
            add(CollageTileRect(bigLeft, 0f, bigWidth, paper.height))
            repeat(smallCount) { index ->
                add(
                    CollageTileRect(
                        x = smallLeft + (index % columns) * smallCellWidth,
                        y = (index / columns) * smallCellHeight,
                        width = smallCellWidth,
                        height = smallCellHeight,
                    )
                )
            }
        }
    }

    private fun topBottomBigRects(count: Int, paper: CollagePaperSpec, bigFirst: Boolean): List<CollageTileRect> {
        if (count <= 0) return emptyList()
        if (count == 1) return listOf(CollageTileRect(0f, 0f, paper.width, paper.height))
        // Mirrors sideBigRects on the vertical axis: 1 row for up to 3 small tiles, otherwise 2,
        // with the columns derived from that. For 4 images on 900x1600 the big tile is 992 tall
        // and 3 cells of 300x608 sit at y=992.
        val bigHeight = paper.height * 0.62f
        val smallHeight = paper.height - bigHeight
        val smallCount = count - 1
        val rows = if (smallCount <= 3) 1 else 2
        val columns = ceil(smallCount.toFloat() / rows).toInt()
        val smallCellWidth = paper.width / columns
        val smallCellHeight = smallHeight / rows
        val bigTop = if (bigFirst) 0f else smallHeight
        val smallTop = if (bigFirst) bigHeight else 0f
        return buildList {
            add(CollageTileRect(0f, bigTop, paper.width, bigHeight))
            repeat(smallCount) { index ->
                add(
                    CollageTileRect(
                        x = (index % columns) * smallCellWidth,
                        y = smallTop + (index / columns) * smallCellHeight,
                        width = smallCellWidth,
                        height = smallCellHeight,
                    )
                )
            }
        }
    }

    private fun mosaicRects(count: Int, paper: CollagePaperSpec): List<CollageTileRect> {
        if (count <= 2) return gridRects(count, paper)
        // Uses two half-width columns. The left column gets (count+2)/2 tiles, capped so the right
        // column keeps at least one. For 5 images on 1200x1200 that gives 3 tiles 400 tall on the
        // left and 2 tiles 600 tall on the right.
        val firstCount = ((count + 2) / 2).coerceAtMost(count - 1)
        val secondCount = count - firstCount
        val columnWidth = paper.width / 2f
        val firstHeight = paper.height / firstCount
        val secondHeight = paper.height / secondCount
        return buildList {
            repeat(firstCount) { index ->
                add(CollageTileRect(0f, index * firstHeight, columnWidth, firstHeight))
            }
            repeat(secondCount) { index ->
                add(CollageTileRect(columnWidth, index * secondHeight, columnWidth, secondHeight))
            }
        }
    }

    private fun stitchRects(
        items: List<CollageLayoutItem>,
        direction: String,
        gapPx: Float,
    ): List<CollageTileRect> {
        // Places items left to right, each centered vertically against the tallest one. The cursor
        // advances by width plus gap, so no gap follows the last rect; the vertical branch below
        // mirrors this with horizontal centering.
        if (direction == "Horizontal") {
            val maxHeight = items.maxOfOrNull { it.height } ?: 1f
            var left = 0f
            return items.map { item ->
                val tile = rectAt(item, left, (maxHeight - item.height) / 2f)
                left += item.width + gapPx
                tile
            }
        }

        val maxWidth = items.maxOfOrNull { it.width } ?: 1f
        var top = 0f
        return items.map { item ->
            val tile = rectAt(item, (maxWidth - item.width) / 2f, top)
            top += item.height + gapPx
            tile
        }
    }

    private fun rectAt(item: CollageLayoutItem, left: Float, top: Float): CollageTileRect =
        CollageTileRect(left, top, item.width, item.height)

    private fun positiveOrOne(value: Float): Float =
        if (!value.isFinite() || value <= 0f) 1f else value

    private fun resolveSpacing(value: String?, defaultValue: Float, maxValue: Float): Float =
        coerceFiniteSpacing(value?.trim()?.toFloatOrNull(), defaultValue, maxValue)

    /**
     * Null or non-finite input takes the default, and the clamp to 0..maxValue applies to the
     * default as well.
     */
    private fun coerceFiniteSpacing(value: Float?, defaultValue: Float, maxValue: Float): Float =
        (value
            ?.takeIf { it.isFinite() }
            ?: defaultValue)
        .coerceIn(0f, maxValue)
}

/*
 * Turns the session's collage settings and source images into a layout spec, and supplies the
 * option lists the workbench shows for mode, ratio, stitch direction, stitch sizing and template.
 * Image files become `CollageLayoutItem` sizes through `collageImageSize`. `collageLayoutSpec`
 * combines those sizes with `selectedValues` and `textValues` from the session and hands the work
 * to `CollageLayout.calculate`. The `CollageTileRect` extensions shift, scale and hit-test the
 * resulting tiles.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

import androidx.compose.ui.geometry.Offset
import com.ixlatia.txgj.image.CollageLayout
import com.ixlatia.txgj.image.CollageLayoutItem
import com.ixlatia.txgj.image.CollageLayoutSpec
import com.ixlatia.txgj.image.CollagePaperSpec
import com.ixlatia.txgj.image.CollageTileRect
import com.ixlatia.txgj.pc.feature.image.workbench.components.ImageWorkbenchOption
import com.ixlatia.txgj.pc.foundation.image.readImagePixelSize
import java.io.File

val collageModeOptions = listOf(
    ImageWorkbenchOption("TemplateCollage", "模板拼图", "模板"),
    ImageWorkbenchOption("ImageStitch", "图片拼接", "拼接"),
)

val collageRatioOptions = listOf(
    ImageWorkbenchOption("square", "1:1", "正方形画布"),
    ImageWorkbenchOption("portrait", "3:4", "竖向画布"),
    ImageWorkbenchOption("landscape", "4:3", "横向画布"),
    ImageWorkbenchOption("story", "9:16", "长竖画布"),
    ImageWorkbenchOption("wide", "16:9", "宽屏画布"),
)

val collageStitchDirectionOptions = listOf(
    ImageWorkbenchOption("Vertical", "纵向", "从上到下拼接"),
    ImageWorkbenchOption("Horizontal", "横向", "从左到右拼接"),
)

val collageStitchSizeModeOptions = listOf(
    ImageWorkbenchOption("MaxAlign", "最大对齐", "统一拼接方向的横向尺寸"),
    ImageWorkbenchOption("OriginalCenter", "原图居中", "保留图片之间的尺寸差异"),
)

val collageTemplateOptions = listOf(
    ImageWorkbenchOption("grid", "均分宫格", "宫格"),
    ImageWorkbenchOption("left_big_right_stack", "左大右排", "左大"),
    ImageWorkbenchOption("top_big_bottom_two", "上大下排", "上大"),
    ImageWorkbenchOption("right_big_left_stack", "右大左排", "右大"),
    ImageWorkbenchOption("bottom_big_top_stack", "下大上排", "下大"),
    ImageWorkbenchOption("mosaic", "错落排版", "错落"),
)

/**
 * Lookup by option id for `collageTemplateOptionsFor`. If two options shared an id, `associateBy`
 * would keep the last one.
 */
private val CollageTemplateOptionsById =
    collageTemplateOptions.associateBy { it.id }

internal fun PresetImageFeatureSession.collageLayoutSpec(
    sourceSizes: List<CollageLayoutItem>,
    mode: String,
): CollageLayoutSpec {
    // With no images, `CollageLayout` is not called: a fixed 360x260 paper with no tiles comes
    // back.
    if (sourceSizes.isEmpty()) {
        return CollageLayoutSpec(
            paper = CollagePaperSpec(360f, 260f),
            rects = emptyList(),
        )
    }
    val gapPx = collageGapPx()
    val borderPx = collageBorderPx()
    // One ratio value goes to both template resolution and `calculate`, so the two agree. It falls
    // back to "square" when nothing is selected.
    val ratioId = selectedValues["selectedRatioId"] ?: "square"
    return CollageLayout.calculate(
        sourceSizes = sourceSizes,
        mode = mode,
        ratioId = ratioId,
        templateId = CollageLayout.resolveTemplateId(
            selectedValues["selectedTemplateId"],
            ratioId,
            sourceSizes.size,
        ),
        stitchDirection = selectedValues["selectedStitchDirection"] ?: "Vertical",
        stitchSizeMode = selectedValues["selectedStitchSizeMode"] ?: "MaxAlign",
        gapPx = gapPx,
        borderPx = borderPx,
    )
}

fun CollageTileRect.offsetBy(dx: Float, dy: Float): CollageTileRect =
    copy(x = x + dx, y = y + dy)

/**
 * Position and size scale together. For example, (10, 20, 100, 50) scaled by 0.5 becomes (5, 10,
 * 50, 25).
 */
fun CollageTileRect.scaleBy(scale: Float): CollageTileRect =
    CollageTileRect(
        x = x * scale,
        y = y * scale,
        width = width * scale,
        height = height * scale,
    )

val CollageTileRect.topStart: Offset
    get() = Offset(x, y)

/**
 * Both ranges are closed, so a point exactly on an edge counts as inside.
 */
internal operator fun CollageTileRect.contains(position: Offset): Boolean =
    position.x in x..right && position.y in y..bottom

/**
 * The raw text goes to `resolveGapPx` unchanged; a missing key passes null.
 */
internal fun PresetImageFeatureSession.collageGapPx(): Float =
    CollageLayout.resolveGapPx(textValues["gapValue"])

internal fun PresetImageFeatureSession.collageBorderPx(): Float =
    CollageLayout.resolveBorderPx(textValues["borderValue"])

// Falls back to a 240x240 placeholder when the image size can't be read.
fun File.collageImageSize(): CollageLayoutItem {
    // `runCatching` turns any read failure into the placeholder. `coerceAtLeast(1f)` lifts zero
    // dimensions to 1, so 0x300 becomes 1x300.
    return runCatching {
        val size = this.readImagePixelSize()
        CollageLayoutItem(
            width = size.width.toFloat().coerceAtLeast(1f),
            height = size.height.toFloat().coerceAtLeast(1f),
        )
    }.getOrDefault(CollageLayoutItem(240f, 240f))
}

/**
 * The result follows the order `templateIdsFor` returns, not the order of
 * `collageTemplateOptions`.
 */
fun collageTemplateOptionsFor(
    count: Int,
    ratioId: String,
): List<ImageWorkbenchOption> {
    // Every id that templateIdsFor returns must appear in collageTemplateOptions, or getValue
    // throws NoSuchElementException.
    return CollageLayout.templateIdsFor(ratioId, count).map(CollageTemplateOptionsById::getValue)
}

/*
 * Shows a crop preview on a canvas: the source image, a shade or checkerboard over the image area
 * outside the crop frame, and the frame's outline on top. The crop state's image transform is
 * animated and combined with a viewport transform that FitViewport fits into the container once it
 * has been measured. When interaction is enabled, a touch modifier writes the new crop region back
 * to the state and moves the same viewport, and the derived paths follow on recomposition.
 */
package com.ixlatia.txgj.cropper.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.toRect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.toSize

import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.CropperStyle
import com.ixlatia.txgj.cropper.core.crop.animateImgTransform
import com.ixlatia.txgj.cropper.core.crop.asMatrix
import com.ixlatia.txgj.cropper.core.crop.cropperTouch
import com.ixlatia.txgj.cropper.core.utils.ViewportTransform
import com.ixlatia.txgj.cropper.core.utils.ZoomLimits
import com.ixlatia.txgj.cropper.core.utils.times

/**
 * 裁切预览。
 *
 * - 负责“展示图片 + 阴影遮罩 + 裁切框描边”。
 * - 与裁切页共用 [CropperStyle] 样式配置。
 * - 可选支持用户拖动/缩放视口（[viewportInteractionEnabled]）。
 *
 * @param state 裁切状态
 * @param style 样式配置
 * @param modifier 布局修饰符
 * @param viewportInteractionEnabled 是否允许触控交互
 * @param viewportResetKey 变化时重新适配视口
 * @param onViewportScaleChange 视口相对缩放变化回调
 */
@Composable
fun CropperPreview(
    state: CropState,
    style: CropperStyle,
    modifier: Modifier = Modifier,
    viewportInteractionEnabled: Boolean = true,
    viewportResetKey: Int = 0,
    onViewportScaleChange: (Float) -> Unit = {},
) {
    // 使用动画变换以提升视觉流畅度（裁切框/图片变化会平滑过渡）
    val tf by animateImgTransform(state.transform)
    // 图片矩阵
    val imgMat = remember(tf, state.sourceSize) { tf.asMatrix(state.sourceSize) }
    // 展示容器内的视图变换（缩放/平移）
    val viewportTransform = remember { ViewportTransform() }
    // 当前展示容器尺寸
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    // 触控区域内缩半径
    val touchRadiusDp = style.touchRad
    val density = LocalDensity.current
    // The touch radius is converted to pixels so it can inset the layout size, which is also in
    // pixels.
    val touchRadiusPx = with(density) { touchRadiusDp.toPx() }
    // 根据容器尺寸与触控半径计算可用视口区域
    val fitBound = remember(viewSize, touchRadiusPx) {
        val container = viewSize.toSize()
        // For example, a 1080×1920 container with a 24 px radius gives Rect(24, 24, 1056, 1896),
        // which keeps handles at the frame's edge reachable. Before the first layout the size is
        // zero, so the deflated rect is empty.
        container.toRect().deflate(touchRadiusPx)
    }
    // 综合矩阵：图片矩阵 * 视口矩阵（用于图片绘制与图片区域路径）
    val viewAndImgMat = remember(viewportTransform.matrix, imgMat) {
        imgMat * viewportTransform.matrix
    }
    // 将裁切框映射到展示坐标
    val viewRegion = remember(state.region, viewportTransform.matrix) {
        // The crop region is stored in image-region coordinates and only mapped into view space
        // for drawing and hit outlines.
        viewportTransform.matrix.map(state.region)
    }
    // 裁切框路径（圆/矩形）
    val regionPath = remember(state.shape, viewRegion) { state.shape.asPath(viewRegion) }
    val zoomLimit = remember(state.sourceSize, viewSize, style.minCropSizePx) {
        ZoomLimits(
            state.sourceSize,
            viewSize,
            style.minCropSizePx,
        )
    }
    // 将默认裁切框映射到展示坐标（用于初始视图定位）
    val imageRegion = remember(state.defaultRegion, imgMat) { imgMat.map(state.defaultRegion) }
    // 默认裁切框对应的图片路径（用于限制绘制范围）
    val imageRegionPath = remember(state.defaultRegion, viewAndImgMat) {
        // The default region under the combined matrix outlines the image on screen, and it later
        // limits the overlay to the image.
        state.defaultRegion.transformedPath(viewAndImgMat)
    }
    // This has to run before drawing so the viewport is placed for the current container and image
    // region.
    FitViewport(
        outer = fitBound,
        viewport = viewportTransform,
        containerRect = imageRegion,
        relativeScale = style.initialViewportScale,
        resetKey = viewportResetKey,
    )
    // With interaction off, a bare Modifier is used, so the canvas handles no gestures. When frame
    // handles are disabled, an empty handle list is passed.
    val touchModifier = if (viewportInteractionEnabled) {
        Modifier.cropperTouch(
            region = state.region,
            onRegion = { state.region = it },
            touchRad = touchRadiusDp,
            handles = if (style.cropFrameHandlesEnabled) style.handles else emptyList(),
            viewportTransform = viewportTransform,
            zoomLimits = zoomLimit,
            onViewportScaleChange = onViewportScaleChange,
        )
    } else {
        Modifier
    }
    // Measuring the canvas here feeds viewSize, and from it fitBound and the zoom limits.
    Canvas(modifier = modifier
        .onGloballyPositioned { viewSize = it.size }
        .then(touchModifier)
    ) {
        drawRect(style.backgroundColor) // 背景色
        // 绘制图片
        withTransform({ transform(viewAndImgMat) }) {
            // The image is drawn at the origin at its source size. Only the transform places it in
            // the view.
            drawImage(state.src, dstOffset = IntOffset.Zero, dstSize = state.sourceSize)
        }

        // 遮罩：裁切区域内清空，框外仅填充图片所在区域
        clipPath(regionPath, clipOp = ClipOp.Difference) {
            // The outer Difference clip removes the crop frame, and this Intersect keeps only the
            // image's area. The background outside the image stays unshaded.
            clipPath(imageRegionPath, clipOp = ClipOp.Intersect) {
                if (style.overlayCheckerboard) {
                    // The cell is at least 1 px, so the row and column counts stay finite.
                    val cell = style.checkerboardCellSize.toPx().coerceAtLeast(1f)
                    // The +1 covers a partial last cell. For example, a width of 1000 with 16 px
                    // cells gives 62 + 1 = 63 columns.
                    val cols = (size.width / cell).toInt() + 1
                    val rows = (size.height / cell).toInt() + 1

                    for (y in 0 until rows) {
                        for (x in 0 until cols) {
                            // Alternating on x + y parity makes the top-left cell light and
                            // neighbours differ.
                            val color =
                                if ((x + y) % 2 == 0) style.checkerboardLightColor else style.checkerboardDarkColor
                            drawRect(
                                color = color,
                                topLeft = Offset(x * cell, y * cell),
                                size = Size(cell, cell)
                            )
                        }
                    }
                } else {
                    drawRect(style.overlayColor)
                }
            }
        }
        // 绘制裁切框描边
        style.drawCropRect(this, viewRegion)
    }
}

/** 由矩形生成路径并按给定矩阵变换。 */
private fun Rect.transformedPath(matrix: Matrix): Path = Path().apply {
    addRect(this@transformedPath)
    // The rectangle is added in its own coordinates first, then the whole path is mapped.
    transform(matrix)
}

/**
 * 根据容器与图片区域适配展示视图变换。
 *
 * 容器、图片区域或 [resetKey] 变化时重新适配视口；[relativeScale] 变化时更新相对缩放。
 */
@Composable
private fun FitViewport(
    outer: Rect,
    viewport: ViewportTransform,
    containerRect: Rect,
    relativeScale: Float,
    resetKey: Int,
) {
    // Returning before the effects means nothing is fitted until layout gives a non-empty bound.
    // The effects then enter the composition and launch.
    if (outer.isEmpty) return
    LaunchedEffect(outer, containerRect, resetKey) {
        viewport.fit(imageRegion = containerRect, viewportBounds = outer, relativeScale = relativeScale)
    }
    // This is kept separate so a scale change alone adjusts the scale without a full refit.
    LaunchedEffect(relativeScale) {
        viewport.setRelativeScale(relativeScale)
    }
}

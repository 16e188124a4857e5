/*
 * Draws the image editor's canvas overlays in Compose: document shadow, transparency checkerboard,
 * border, transform box and handles, selection outlines, in-progress tool gestures, the clone
 * source marker and the brush cursor. It also hit-tests transform handles and computes the new
 * bounds for a handle drag. Most stroke widths and marker sizes are divided by zoom, so they keep
 * a constant on-screen size inside a scope drawn in document units. Selections, marquee gestures
 * and the crop box all share the same marching-ants routine, and the phase argument sets where the
 * dashes start.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.editor.EditorSelection
import com.ixlatia.txgj.editor.EditorSnapshot
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Shared accent for the transform outline, the handle borders and the rectangle or ellipse shape
 * previews.
 */
private val transformBlue = Color(0xFF71ADFF)

/** Returns the handle closest to [point], if it lies within [tolerance]. */
fun transformHandleAt(bounds: Rect, point: Offset, tolerance: Float): EditorTransformHandle? =
    EditorTransformHandle.entries
        .minByOrNull { (it.position(bounds) - point).getDistance() }
        ?.takeIf { (it.position(bounds) - point).getDistance() <= tolerance }

/**
 * The dragged edges follow the pointer while the anchor edges stay put. Each size is clamped to
 * 1..30000, so dragging past the anchor gives a 1-unit box instead of a flipped one. For example,
 * take initial (0,0,100,50) and drag the bottom-right handle to (300,80) with keepAspect. Width is
 * 300 and height is 80. Since 3 > 1.6, height becomes 150, and the result is (0,0,300,150).
 */
fun resizedEditorBounds(
    initial: Rect,
    handle: EditorTransformHandle,
    point: Offset,
    keepAspect: Boolean,
): Rect {
    // The side opposite to the dragged handle stays fixed.
    val anchor = Offset(
        when (handle.horizontal) {
            -1 -> initial.right
            1 -> initial.left
            else -> initial.center.x
        },
        when (handle.vertical) {
            -1 -> initial.bottom
            1 -> initial.top
            else -> initial.center.y
        },
    )
    var width = when (handle.horizontal) {
        -1 -> anchor.x - point.x
        1 -> point.x - anchor.x
        else -> initial.width
    }.coerceIn(1f, 30000f)
    var height = when (handle.vertical) {
        -1 -> anchor.y - point.y
        1 -> point.y - anchor.y
        else -> initial.height
    }.coerceIn(1f, 30000f)
    // The positive-size check avoids dividing by zero when the ratio is formed.
    if (keepAspect && initial.width > 0f && initial.height > 0f) {
        val ratio = initial.width / initial.height
        // Edge handles drive the other axis from their own axis. Corner handles let the axis that
        // grew proportionally more decide the size.
        when {
            handle.horizontal == 0 -> width = height * ratio
            handle.vertical == 0 -> height = width / ratio
            width / initial.width > height / initial.height -> height = width / ratio
            else -> width = height * ratio
        }
    }
    // Limit both the longest side and the total pixel count.
    val scale = min(1f, min(30000f / max(width, height), sqrt(64_000_000f / (width * height))))
    width = (width * scale).coerceAtLeast(1f)
    height = (height * scale).coerceAtLeast(1f)
    // A centred axis (value 0) is rebuilt symmetrically around the initial centre.
    val left = when (handle.horizontal) {
        -1 -> anchor.x - width
        1 -> anchor.x
        else -> anchor.x - width / 2f
    }
    val top = when (handle.vertical) {
        -1 -> anchor.y - height
        1 -> anchor.y
        else -> anchor.y - height / 2f
    }
    return Rect(left, top, left + width, top + height)
}

fun DrawScope.drawEditorDocumentShadow(origin: Offset, document: Size, density: Float) {
    // Runs two passes, with spread 4 and then 2. The overlapping translucent rectangles build a
    // darker band nearer the document edge.
    for (spread in 4 downTo 2 step 2) {
        val radius = spread * density
        // Each pass extends radius/2 above the document and 1.5*radius below it, which shifts the
        // shadow downward.
        drawRect(
            color = Color.Black.copy(alpha = 0.035f),
            topLeft = origin - Offset(radius, radius / 2f),
            size = Size(document.width + radius * 2, document.height + radius * 2),
        )
    }
}

fun DrawScope.drawEditorCheckerboard(
    snapshot: EditorSnapshot,
    origin: Offset,
    zoom: Float,
    viewport: IntSize,
    density: Float,
    settings: EditorDisplaySettings,
) {
    // Draws in document units from Offset.Zero. The viewport is mapped back by -origin/zoom and
    // viewport/zoom, and the dp cell size is divided by zoom so checker squares look the same size
    // at any zoom.
    drawEditorTransparencyGrid(
        origin = Offset.Zero,
        area = Size(snapshot.width.toFloat(), snapshot.height.toFloat()),
        cell = settings.gridSize.cellSizeDp * density / zoom,
        colors = settings.gridColors.colors(),
        visible = Rect(
            Offset(-origin.x / zoom, -origin.y / zoom),
            Size(viewport.width / zoom, viewport.height / zoom),
        ),
    )
}

/**
 * Fills the area with the light colour first, so a zero or negative cell, or an area out of view,
 * still shows a flat background. Dark cells go on squares where x+y is even. By default, visible
 * covers the whole draw scope.
 */
fun DrawScope.drawEditorTransparencyGrid(
    origin: Offset,
    area: Size,
    cell: Float,
    colors: EditorTransparencyColors,
    visible: Rect = Rect(Offset.Zero, size),
) {
    drawRect(colors.light, origin, area)
    if (cell <= 0f) return
    val bounds = Rect(origin, area).intersect(visible)
    if (bounds.isEmpty) return
    // Only the cells inside the visible part are drawn.
    val left = floor((bounds.left - origin.x) / cell).toInt().coerceAtLeast(0)
    val top = floor((bounds.top - origin.y) / cell).toInt().coerceAtLeast(0)
    val right = ceil((bounds.right - origin.x) / cell).toInt()
    val bottom = ceil((bounds.bottom - origin.y) / cell).toInt()
    // Rounding up can place cells partly outside the area, and the clip trims them.
    clipRect(origin.x, origin.y, origin.x + area.width, origin.y + area.height) {
        for (y in top until bottom) {
            for (x in left until right) {
                if ((x + y) % 2 == 0) {
                    drawRect(colors.dark, origin + Offset(x * cell, y * cell), Size(cell, cell))
                }
            }
        }
    }
}

fun DrawScope.drawEditorDocumentBorder(snapshot: EditorSnapshot, zoom: Float, color: Color) {
    drawRect(
        color = color,
        size = Size(snapshot.width.toFloat(), snapshot.height.toFloat()),
        style = Stroke(1f / zoom),
    )
}

fun DrawScope.drawEditorTransformBounds(bounds: Rect, zoom: Float, handles: Boolean) {
    // A wider translucent dark stroke under the thin blue one keeps the outline readable on both
    // light and dark pixels.
    drawRect(Color.Black.copy(alpha = 0.5f), bounds.topLeft, bounds.size, style = Stroke(2f / zoom))
    drawRect(transformBlue, bounds.topLeft, bounds.size, style = Stroke(1f / zoom))
    if (handles) {
        EditorTransformHandle.entries.forEach { handle ->
            val position = handle.position(bounds) - Offset(3f / zoom, 3f / zoom)
            val size = Size(6f / zoom, 6f / zoom)
            drawRect(Color(0xFF242424), position, size)
            drawRect(transformBlue, position, size, style = Stroke(1f / zoom))
        }
    }
}

/** Draws [path] as "marching ants": a white line under a dashed black one. */
private fun DrawScope.drawAnts(path: Path, zoom: Float, phase: Float) {
    drawPath(path, Color.White, style = Stroke(1.5f / zoom))
    drawPath(
        path,
        Color.Black,
        style = Stroke(
            1f / zoom,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(5f / zoom, 5f / zoom), phase / zoom),
        ),
    )
}

/**
 * Builds one closed subpath per non-empty outline loop. When there are no loops, it falls back to
 * the selection's rectangle, drawn as an oval when the type is "ellipse".
 */
fun DrawScope.drawEditorSelection(selection: EditorSelection, zoom: Float, phase: Float) {
    val path = Path()
    if (selection.outlineLoops.isNotEmpty()) {
        selection.outlineLoops.forEach { loop ->
            if (loop.isNotEmpty()) {
                path.moveTo(loop.first().x, loop.first().y)
                loop.drop(1).forEach { path.lineTo(it.x, it.y) }
                path.close()
            }
        }
    } else {
        val bounds = Rect(
            selection.x.toFloat(),
            selection.y.toFloat(),
            (selection.x + selection.width).toFloat(),
            (selection.y + selection.height).toFloat(),
        )
        if (selection.type == "ellipse") {
            path.addOval(bounds)
        } else {
            path.addRect(bounds)
        }
    }
    drawAnts(path, zoom, phase)
}

/**
 * Points must not be empty, because first() and last() throw on an empty list. The box comes from
 * the first and last points. The full polyline is used only by the lasso and brush cases.
 */
internal fun DrawScope.drawEditorGesture(
    tools: EditorToolState,
    points: List<Offset>,
    zoom: Float,
    phase: Float,
    hasNativePreview: Boolean,
    snapshot: EditorSnapshot,
) {
    val rect = normalizedEditorRect(points.first(), points.last())
    val path = Path().apply {
        moveTo(points.first().x, points.first().y)
        points.drop(1).forEach { lineTo(it.x, it.y) }
    }
    when (tools.tool) {
        EditorTool.RectangleSelect,
        EditorTool.EllipseSelect -> {
            val marquee = Path().apply {
                if (tools.tool == EditorTool.EllipseSelect) addOval(rect) else addRect(rect)
            }
            drawAnts(marquee, zoom, phase)
        }

        EditorTool.Lasso -> {
            // Closing joins the last point back to the first, so the lasso preview shows the
            // enclosed region.
            path.close()
            drawAnts(path, zoom, phase)
        }

        EditorTool.Crop -> {
            val dark = Color.Black.copy(alpha = 0.54f)
            val width = snapshot.width.toFloat()
            val height = snapshot.height.toFloat()
            // Clamped to the document, so the shading and guides stay inside it even when the drag
            // goes past the edges.
            val left = rect.left.coerceIn(0f, width)
            val top = rect.top.coerceIn(0f, height)
            val right = rect.right.coerceIn(0f, width)
            val bottom = rect.bottom.coerceIn(0f, height)
            // Darken everything outside the crop area.
            drawRect(dark, Offset.Zero, Size(width, top))
            drawRect(dark, Offset(0f, bottom), Size(width, height - bottom))
            drawRect(dark, Offset(0f, top), Size(left, bottom - top))
            drawRect(dark, Offset(right, top), Size(width - right, bottom - top))
            // Rule-of-thirds guides.
            for (i in 1 until 3) {
                val x = left + (right - left) * i / 3f
                val y = top + (bottom - top) * i / 3f
                drawLine(
                    Color.White.copy(alpha = 0.7f),
                    Offset(x, top),
                    Offset(x, bottom),
                    strokeWidth = 1f / zoom,
                )
                drawLine(
                    Color.White.copy(alpha = 0.7f),
                    Offset(left, y),
                    Offset(right, y),
                    strokeWidth = 1f / zoom,
                )
            }
            drawAnts(Path().apply { addRect(Rect(left, top, right, bottom)) }, zoom, phase)
        }

        EditorTool.Rectangle,
        EditorTool.Ellipse -> {
            val shape = Path().apply {
                if (tools.tool == EditorTool.Ellipse) addOval(rect) else addRect(rect)
            }
            drawPath(shape, transformBlue, style = Stroke(1f / zoom))
        }

        EditorTool.Brush -> {
            // Paints its own preview only when no native preview exists, the mask is not being
            // painted and there is no selection. Opacity multiplies the colour's alpha, so alpha
            // 1.0 with opacity 0.5 draws at 0.5.
            if (!hasNativePreview && !tools.paintMask && snapshot.selection == null) {
                val color = tools.color.copy(alpha = tools.color.alpha * tools.opacity)
                // A single tap has no segments to stroke, so it shows a dot whose diameter is the
                // brush size.
                if (points.size == 1) {
                    drawCircle(color, tools.size / 2f, points.first())
                } else {
                    drawPath(path, color, style = Stroke(tools.size.toFloat(), cap = StrokeCap.Round))
                }
            }
        }

        else -> Unit
    }
}

/**
 * Draws a white ring over a wider black ring, plus a white cross spanning 16/zoom, so the source
 * stays visible on any background.
 */
fun DrawScope.drawEditorCloneSource(point: Offset, zoom: Float) {
    drawCircle(Color.Black, 5f / zoom, point, style = Stroke(2f / zoom))
    drawCircle(Color.White, 5f / zoom, point, style = Stroke(1f / zoom))
    drawLine(Color.White, point - Offset(8f / zoom, 0f), point + Offset(8f / zoom, 0f), 1f / zoom)
    drawLine(Color.White, point - Offset(0f, 8f / zoom), point + Offset(0f, 8f / zoom), 1f / zoom)
}

/**
 * Sizes here scale by density instead of zoom, so the outline width is fixed in screen terms. The
 * crosshair arms are a fixed 2 units.
 */
fun DrawScope.drawEditorBrushCursor(point: Offset, radius: Float, density: Float) {
    drawCircle(Color.Black.copy(alpha = 0.9f), radius, point, style = Stroke(2f * density))
    drawCircle(Color.White.copy(alpha = 0.95f), radius, point, style = Stroke(0.75f * density))
    // Small brushes get a crosshair so the cursor stays visible.
    if (radius <= 3f) {
        drawLine(Color.White, point - Offset(2f, 0f), point + Offset(2f, 0f), 1f)
        drawLine(Color.White, point - Offset(0f, 2f), point + Offset(0f, 2f), 1f)
    }
}

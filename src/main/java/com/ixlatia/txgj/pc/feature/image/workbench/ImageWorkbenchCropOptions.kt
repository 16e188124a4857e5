/*
 * Applies the workbench's aspect and outline choices to a CropState. An aspect choice becomes
 * either a ratio or null. A ratio refits the current region inside imageBounds around the region's
 * centre and then turns the aspect lock back on. An outline choice selects a CropShape, and the
 * polygon option is drawn as a hexagon path.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import com.ixlatia.txgj.cropper.core.crop.CropShape
import com.ixlatia.txgj.cropper.core.crop.CropState
import com.ixlatia.txgj.cropper.core.crop.RoundRectCropShape
import com.ixlatia.txgj.cropper.core.crop.circleCropShape
import com.ixlatia.txgj.cropper.core.crop.rectCropShape
import com.ixlatia.txgj.cropper.core.crop.starCropShape
import com.ixlatia.txgj.cropper.core.utils.constrainOffset
import kotlin.math.cos
import kotlin.math.sin

fun CropState.applyCropAspectOption(option: CropAspectOption) {
    val targetAspect = when (option) {
        CropAspectOption.FreeCrop -> null
        // The source width is divided by the height, so 1920 by 1080 gives about 1.78. A zero or
        // negative side yields null, which takes the same unlocked path as FreeCrop.
        CropAspectOption.OriginalRatio -> sourceSize
            .takeIf { it.width > 0 && it.height > 0 }
            ?.let { it.width / it.height.toFloat() }

        is CropAspectOption.FixedRatio -> option.value
    }

    if (targetAspect == null) {
        aspectLock = false
        return
    }

    // Unlock first so the new region is not forced back to the previous ratio.
    aspectLock = false
    region = fitAspectInBounds(
        rect = region,
        aspect = targetAspect,
        bounds = imageBounds
    )
    // The lock is turned back on only after the region is assigned, so that assignment runs while
    // unlocked.
    aspectLock = true
}

/**
 * Returns the largest rect of the given aspect centred on the rect's centre inside bounds. For
 * example, bounds 100x50 at the origin, centre (30,20) and aspect 1 give maxWidth 60 and maxHeight
 * 40, so the result is 40x40 at (10,0).
 */
private fun fitAspectInBounds(
    rect: Rect,
    aspect: Float,
    bounds: Rect
): Rect {
    // A non-positive aspect or empty bounds cannot be fitted, so the input rect comes back
    // unchanged.
    if (aspect <= 0f || bounds.width <= 0f || bounds.height <= 0f) {
        return rect
    }

    val center = rect.center
    // A centre outside bounds would give negative room, so the bounds centre is used instead.
    val safeCenter = if (bounds.contains(center)) {
        center
    } else {
        bounds.center
    }

    // Twice the distance to the nearer edge keeps the result symmetric about the centre and inside
    // bounds.
    val maxWidth = minOf(
        safeCenter.x - bounds.left,
        bounds.right - safeCenter.x
    ) * 2f
    val maxHeight = minOf(
        safeCenter.y - bounds.top,
        bounds.bottom - safeCenter.y
    ) * 2f

    // A centre lying on a bounds edge leaves zero room on that axis.
    if (maxWidth <= 0f || maxHeight <= 0f) {
        return rect
    }

    val nextWidth: Float
    val nextHeight: Float
    // When the room is wider than the aspect, height is the limit; otherwise width is.
    if (maxWidth / maxHeight > aspect) {
        nextHeight = maxHeight
        nextWidth = nextHeight * aspect
    } else {
        nextWidth = maxWidth
        nextHeight = nextWidth / aspect
    }

    val next = Rect(
        offset = Offset(
            x = safeCenter.x - nextWidth / 2f,
            y = safeCenter.y - nextHeight / 2f
        ),
        size = Size(
            width = nextWidth,
            height = nextHeight
        )
    )

    return next.constrainOffset(bounds)
}

fun CropState.applyCropOutlineOption(option: CropOutlineOption) {
    shape = option.toCropShape()
}

private fun CropOutlineOption.toCropShape(): CropShape {
    return when (this) {
        CropOutlineOption.Rect -> rectCropShape
        CropOutlineOption.RoundedRect -> RoundRectCropShape(15)
        CropOutlineOption.Oval -> circleCropShape
        CropOutlineOption.Polygon -> HexagonCropShape
        CropOutlineOption.Custom -> starCropShape
    }
}

/**
 * Starting at -30° with 60° steps, with the radius set to half the shorter side, places two
 * vertices straight below and above the centre in y-down coordinates.
 */
fun hexagonPath(
    rect: Rect
): Path {
    val centerX = rect.center.x
    val centerY = rect.center.y
    val radius = minOf(rect.width, rect.height) / 2f

    val points = List(6) { index ->
        val angle = Math.toRadians((60.0 * index - 30.0))

        Offset(
            x = centerX + radius * cos(angle).toFloat(),
            y = centerY + radius * sin(angle).toFloat()
        )
    }

    return Path().apply {
        points.forEachIndexed { index, offset ->
            if (index == 0) {
                moveTo(offset.x, offset.y)
            } else {
                lineTo(offset.x, offset.y)
            }
        }

        close()
    }
}

/**
 * Wraps hexagonPath as a CropShape for the Polygon outline option.
 */
private val HexagonCropShape = CropShape { rect ->
    hexagonPath(rect)
}

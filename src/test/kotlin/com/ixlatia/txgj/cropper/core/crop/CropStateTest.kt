/*
 * Checks the crop state made by txgjCropState against a 40x20 bitmap with a different colour in
 * each quarter. Each test changes the region, shape, rotation, flip or aspect lock, then reads
 * state fields or samples the bitmap returned by createResult. Because every quarter has its own
 * colour, a sampled pixel shows where that quarter ended up after a turn or a flip. Region writes
 * are checked as the state clamps them to imageBounds.
 */
package com.ixlatia.txgj.cropper.core.crop

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.IntSize
import com.ixlatia.txgj.cropper.core.utils.resize
import com.ixlatia.txgj.cropper.flipHorizontally
import com.ixlatia.txgj.cropper.resetCrop
import com.ixlatia.txgj.cropper.rotateLeft
import com.ixlatia.txgj.cropper.rotateRight
import com.ixlatia.txgj.cropper.txgjCropState
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class CropStateTest {
    /** 40x20: top-left red, top-right green, bottom-left blue, bottom-right yellow. */
    private fun quadrants(): ImageBitmap = ImageBitmap(40, 20).also { bitmap ->
        Canvas(bitmap).apply {
            drawRect(Rect(0f, 0f, 20f, 10f), Paint().apply { color = Color.Red })
            drawRect(Rect(20f, 0f, 40f, 10f), Paint().apply { color = Color.Green })
            drawRect(Rect(0f, 10f, 20f, 20f), Paint().apply { color = Color.Blue })
            drawRect(Rect(20f, 10f, 40f, 20f), Paint().apply { color = Color.Yellow })
        }
    }

    private fun ImageBitmap.colorAt(x: Int, y: Int): Color = toPixelMap()[x, y]

    /**
     * Compares all four edges within 0.01, so float rounding from rotation and clamping does not
     * fail a test, and prints both rects on a mismatch.
     */
    private fun assertRect(expected: Rect, actual: Rect) {
        val close = listOf(
            expected.left to actual.left, expected.top to actual.top,
            expected.right to actual.right, expected.bottom to actual.bottom,
        ).all { (e, a) -> abs(e - a) < 0.01f }
        assertTrue(close, "expected $expected, was $actual")
    }

    @Test
    fun createResultCropsTheRegionAndScalesDownToMaxSize() {
        val state = txgjCropState(quadrants())
        state.region = Rect(20f, 0f, 40f, 10f)

        val full = assertNotNull(state.createResult(null))
        assertEquals(IntSize(20, 10), IntSize(full.width, full.height))
        assertEquals(Color.Green, full.colorAt(0, 0))
        assertEquals(Color.Green, full.colorAt(19, 9))

        val small = assertNotNull(state.createResult(IntSize(10, 10)))
        // A 20x10 region fitted into 10x10 is scaled by the smaller factor, 0.5, so the result is
        // 10x5 and keeps the 2:1 ratio.
        assertEquals(IntSize(10, 5), IntSize(small.width, small.height))
    }

    @Test
    fun createResultLeavesOutsideTheShapeTransparent() {
        val state = txgjCropState(quadrants())
        state.shape = circleCropShape

        val result = assertNotNull(state.createResult(null))
        // Pixel 0,0 is a corner of the result and lies outside the circle, so its alpha is 0,
        // while pixel 10,8 is kept and is still red.
        assertEquals(0f, result.colorAt(0, 0).alpha)
        assertEquals(Color.Red, result.colorAt(10, 8))
    }

    @Test
    fun rotateRightTurnsImageAndRegionClockwise() {
        val state = txgjCropState(quadrants())
        state.region = Rect(0f, 0f, 20f, 10f)

        state.rotateRight()

        assertEquals(20f, state.imageBounds.width, 0.01f)
        assertEquals(40f, state.imageBounds.height, 0.01f)
        // The red top-left quarter is now the top-right one of the upright 20x40 image.
        assertRect(Rect(state.imageBounds.left + 10f, state.imageBounds.top, state.imageBounds.right, state.imageBounds.top + 20f), state.region)
        val result = assertNotNull(state.createResult(null))
        // The red region, turned with the image, becomes 10x20, and its middle pixel 5,10 is red.
        assertEquals(IntSize(10, 20), IntSize(result.width, result.height))
        assertEquals(Color.Red, result.colorAt(5, 10))
    }

    @Test
    fun rotateLeftFourTimesRestoresTheState() {
        val state = txgjCropState(quadrants())
        state.region = Rect(0f, 10f, 20f, 20f)

        state.rotateLeft()
        val result = assertNotNull(state.createResult(null))
        // Turned anticlockwise, the blue bottom-left quarter becomes the bottom-right one.
        assertEquals(Color.Blue, result.colorAt(5, 10))
        assertRect(Rect(state.imageBounds.left + 10f, state.imageBounds.top + 20f, state.imageBounds.right, state.imageBounds.bottom), state.region)

        repeat(3) { state.rotateLeft() }
        // Four left turns make a full turn, which counts as no transform, and the region comes
        // back to the rect it started as.
        assertFalse(state.transform.hasTransform)
        assertRect(Rect(0f, 10f, 20f, 20f), state.region)
    }

    @Test
    fun flipMirrorsAlongTheScreenEvenWhenRotated() {
        val state = txgjCropState(quadrants())
        state.flipHorizontally()
        val flipped = assertNotNull(state.createResult(null))
        // Mirrored, the green top-right quarter now sits at the left edge and red sits at the
        // right.
        assertEquals(Color.Green, flipped.colorAt(5, 5))
        assertEquals(Color.Red, flipped.colorAt(35, 5))

        // The second flip cancels the first, so the right turn below starts from the unchanged
        // image.
        state.flipHorizontally()
        state.rotateRight()
        state.flipHorizontally()
        // Upright 20x40 after a right turn: red top-right; a screen flip moves it top-left.
        val rotatedFlip = assertNotNull(state.createResult(null))
        assertEquals(Color.Red, rotatedFlip.colorAt(5, 5))
        // Pixel 5,35 is in the bottom-left of the 20x40 image. The green quarter lands there
        // because the right turn put it bottom-right and the flip then mirrored it.
        assertEquals(Color.Green, rotatedFlip.colorAt(5, 35))
    }

    @Test
    fun resetRestoresTransformRegionAndLock() {
        val state = txgjCropState(quadrants())
        state.rotateRight()
        state.flipHorizontally()
        state.region = Rect(state.imageBounds.left, state.imageBounds.top, state.imageBounds.left + 5f, state.imageBounds.top + 5f)
        state.aspectLock = true

        state.resetCrop()

        assertFalse(state.transform.hasTransform)
        assertFalse(state.aspectLock)
        // resetCrop clears rotation, flip and aspect lock and puts the region back to
        // defaultRegion, whatever it was before.
        assertRect(state.defaultRegion, state.region)
    }

    @Test
    fun regionStaysInsideTheImage() {
        val state = txgjCropState(quadrants())
        state.region = Rect(0f, 0f, 10f, 10f)

        // A move keeps the size and is shifted back inside.
        state.region = Rect(35f, -5f, 45f, 5f)
        // The 10x10 rect at 35,-5 sticks out by 5 on the right and 5 at the top. Its size is
        // unchanged, so it is shifted by -5,+5 to 30,0.
        assertRect(Rect(30f, 0f, 40f, 10f), state.region)

        // A resize past the border stops at it.
        state.region = Rect(25f, 0f, 50f, 15f)
        // The size changes to 25x15, so this counts as a resize: the right edge is cut at 40 while
        // left, top and bottom stay.
        assertRect(Rect(25f, 0f, 40f, 15f), state.region)
    }

    @Test
    fun aspectLockKeepsTheRatioWhileResizing() {
        val state = txgjCropState(quadrants())
        state.region = Rect(0f, 0f, 10f, 5f)
        state.aspectLock = true

        // Dragging the right edge grows the height along with the width, left and top staying put.
        state.region = state.region.resize(Offset(1f, 0.5f), Offset(6f, 0f), 1f)
        // The width grows from 10 to 16, and the height follows at the 2:1 ratio, 16 / 2 = 8.
        assertRect(Rect(0f, 0f, 16f, 8f), state.region)

        // Dragging the bottom-right corner far out stops at the image with the ratio kept.
        state.region = state.region.resize(Offset(1f, 1f), Offset(100f, 100f), 1f)
        // The 100,100 drag would pass both borders; the largest 2:1 rect from 0,0 that fits the
        // 40x20 image is the whole image.
        assertRect(Rect(0f, 0f, 40f, 20f), state.region)
    }
}

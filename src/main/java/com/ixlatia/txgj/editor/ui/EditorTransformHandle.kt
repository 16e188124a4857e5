/*
 * Describes the eight resize handles around a transform box. Each handle has a direction sign on
 * both axes and an AWT resize cursor constant. From these signs it computes where the handle sits
 * on a given rectangle.
 */
package com.ixlatia.txgj.editor.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.awt.Cursor as AwtCursor

/**
 * Horizontal and vertical are each -1, 0 or 1, picking the left, centre or right edge and the top,
 * centre or bottom edge. Corners set both axes, and side handles leave one axis at 0.
 */
enum class EditorTransformHandle(
    val horizontal: Int,
    val vertical: Int,
    val cursor: Int,
) {
    TopLeft(-1, -1, AwtCursor.NW_RESIZE_CURSOR),
    Top(0, -1, AwtCursor.N_RESIZE_CURSOR),
    TopRight(1, -1, AwtCursor.NE_RESIZE_CURSOR),
    Right(1, 0, AwtCursor.E_RESIZE_CURSOR),
    BottomRight(1, 1, AwtCursor.SE_RESIZE_CURSOR),
    Bottom(0, 1, AwtCursor.S_RESIZE_CURSOR),
    BottomLeft(-1, 1, AwtCursor.SW_RESIZE_CURSOR),
    Left(-1, 0, AwtCursor.W_RESIZE_CURSOR);

    /**
     * For example, with bounds left 10, top 20, right 110, bottom 80, the Right handle (1, 0)
     * lands at (110, 50), because y takes the centre (20 + 80) / 2.
     */
    fun position(bounds: Rect): Offset {
        val x = when (horizontal) {
            -1 -> bounds.left
            1 -> bounds.right
            else -> bounds.center.x
        }
        val y = when (vertical) {
            -1 -> bounds.top
            1 -> bounds.bottom
            else -> bounds.center.y
        }
        return Offset(x, y)
    }
}

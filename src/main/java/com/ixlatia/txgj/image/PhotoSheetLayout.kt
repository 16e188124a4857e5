/*
 * Lays out identical photo tiles on one sheet as a centered grid. calculate checks the sizes and
 * gives each photo a cell with the margin on every side. It then fits as many whole cells as
 * possible across and down, and returns tile rectangles in row-major order, in the same units as
 * the inputs.
 */
package com.ixlatia.txgj.image

import kotlin.math.floor

public object PhotoSheetLayout {
    public fun calculate(
        paperWidthMm: Double,
        paperHeightMm: Double,
        photoWidthMm: Double,
        photoHeightMm: Double,
        marginMm: Double,
    ): PhotoSheetLayoutSpec {
        require(paperWidthMm.isFinite() && paperHeightMm.isFinite() && photoWidthMm.isFinite() && photoHeightMm.isFinite()) {
            "纸张和照片尺寸必须为正数有限值"
        }
        require(paperWidthMm > 0 && paperHeightMm > 0 && photoWidthMm > 0 && photoHeightMm > 0) {
            "纸张和照片尺寸必须为正数有限值"
        }
        require(marginMm.isFinite() && marginMm >= 0 && marginMm * 2 < paperWidthMm && marginMm * 2 < paperHeightMm) {
            "边距必须为有限非负数，且小于纸张短边的一半"
        }

        val cellWidth = photoWidthMm + marginMm * 2
        val cellHeight = photoHeightMm + marginMm * 2
        val columnsLong = floor(paperWidthMm / cellWidth).toLong()
        val rowsLong = floor(paperHeightMm / cellHeight).toLong()
        // Caps a sheet at 10,000 tiles. Dividing 10,000 by the column count bounds rows × columns
        // without overflow, e.g. 200 columns allow at most 50 rows. A cell wider or taller than
        // the paper gives 0 and fails here.
        require(columnsLong in 1L..10_000L && rowsLong in 1L..10_000L / columnsLong) {
            "单页照片数量无效或超过 10000 张"
        }
        val columns = columnsLong.toInt()
        val rows = rowsLong.toInt()

        val gridWidthMm = columns * cellWidth
        val gridHeightMm = rows * cellHeight
        // Leftover space is split evenly, then the margin is added to reach the photo inside the
        // first cell. For example, paper 210×297, photo 25×35 and margin 2 give 7×7 cells of
        // 29×39, origin (5.5, 14), and tile 8 at (34.5, 53).
        val originXMm = (paperWidthMm - gridWidthMm) / 2.0 + marginMm
        val originYMm = (paperHeightMm - gridHeightMm) / 2.0 + marginMm
        return PhotoSheetLayoutSpec(
            tiles = List(rows * columns) { index ->
                PhotoSheetTileRect(
                    xMm = originXMm + (index % columns) * cellWidth,
                    yMm = originYMm + (index / columns) * cellHeight,
                    widthMm = photoWidthMm,
                    heightMm = photoHeightMm,
                )
            },
        )
    }
}

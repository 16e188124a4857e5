/*
 * Renders payment content as a QR code on a Canvas. The bit matrix is encoded once per content
 * string and scaled to fit the available size. Blank content, or content the encoder rejects,
 * leaves only the white background.
 */
package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.math.min

@Composable
fun PaymentQrCode(content: String, modifier: Modifier = Modifier) {
    // Remembered per content, so recomposition does not re-encode. runCatching turns encoder
    // failures into null.
    val matrix = remember(content) {
        if (content.isBlank()) {
            null
        } else {
            runCatching {
                // A requested size of 0×0 makes the writer return its smallest matrix: one bit per
                // module plus the two-module margin set below.
                QRCodeWriter().encode(
                    content,
                    BarcodeFormat.QR_CODE,
                    0,
                    0,
                    mapOf(
                        EncodeHintType.MARGIN to 2,
                        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
                    )
                )
            }.getOrNull()
        }
    }
    Canvas(
        modifier = modifier.semantics {
            contentDescription = "微信支付二维码"
        }
    ) {
        // The white fill is always drawn first. It serves as both the light modules and the empty
        // state.
        drawRect(Color.White)
        val bitMatrix = matrix ?: return@Canvas
        // 按较小边等比缩放单元格并居中绘制
        val cell = min(size.width / bitMatrix.width, size.height / bitMatrix.height)
        val width = cell * bitMatrix.width
        val height = cell * bitMatrix.height
        val left = (size.width - width) / 2f
        val top = (size.height - height) / 2f
        // Each dark module is drawn as its own square. Light modules keep the background.
        for (x in 0 until bitMatrix.width) {
            for (y in 0 until bitMatrix.height) {
                if (bitMatrix.get(x, y)) {
                    drawRect(
                        color = Color.Black,
                        topLeft = Offset(left + x * cell, top + y * cell),
                        size = Size(cell, cell)
                    )
                }
            }
        }
    }
}

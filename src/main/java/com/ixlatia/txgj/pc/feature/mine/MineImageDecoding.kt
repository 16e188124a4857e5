package com.ixlatia.txgj.pc.feature.mine

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

internal fun ByteArray.decodeBoundedImageBitmap(maxDimension: Int): ImageBitmap {
    require(isNotEmpty())
    require(maxDimension > 0)
    return Image.makeFromEncoded(this).use { image ->
        require(image.width in 1..maxDimension)
        require(image.height in 1..maxDimension)
        image.toComposeImageBitmap()
    }
}

/**
 * Bytes that are empty or do not decode give null, so the caller shows its failure message.
 */
internal fun decodeWeChatQrCodeImage(bytes: ByteArray): ImageBitmap? =
    runCatching { bytes.decodeBoundedImageBitmap(1024) }.getOrNull()

/*
 * Converts between encoded image bytes and EditorPreview, a packed buffer of unpremultiplied sRGB
 * RGBA pixels at 4 bytes per pixel and width*4 bytes per row. Decoding tries Skia first and falls
 * back to ImageIO, unpacking ImageIO's ARGB ints into the same byte order. Decoding and resizing
 * reject images over 64,000,000 pixels before allocating. Skia Bitmap and Image objects are closed
 * through use, so their memory is released even when a check throws.
 */
package com.ixlatia.txgj.editor

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorSpace
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.CubicResampler
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

/**
 * Every rgba array here is read and written with this layout, so the decoder, resizer and encoders
 * must all agree on it.
 */
internal fun rgbaInfo(width: Int, height: Int): ImageInfo = ImageInfo(
    width = width,
    height = height,
    colorType = ColorType.RGBA_8888,
    alphaType = ColorAlphaType.UNPREMUL,
    colorSpace = ColorSpace.sRGB,
)

internal fun decodeEditorImage(bytes: ByteArray): EditorPreview {
    // A Skia exception is caught so ImageIO can still be tried, and it becomes the cause if
    // ImageIO fails too.
    val skiaResult = try {
        Result.success(Image.makeFromEncoded(bytes))
    } catch (e: Exception) {
        Result.failure(e)
    }
    // On success the function returns from inside these blocks, so reaching the ImageIO code means
    // Skia failed.
    skiaResult.getOrNull()?.use { image ->
        checkImageSize(image.width, image.height)
        Bitmap().use { bitmap ->
            val info = rgbaInfo(image.width, image.height)
            check(bitmap.allocPixels(info)) { "图片内存分配失败。" }
            check(image.readPixels(bitmap)) { "无法解码图片像素。" }
            // A stride of width*4 packs rows with no padding; for example, a 3×2 image yields 24
            // bytes.
            return EditorPreview(
                width = image.width,
                height = image.height,
                rgba = bitmap.readPixels(info, image.width * 4, 0, 0)
                    ?: throw EditorException("无法读取图片像素。"),
            )
        }
    }
    // Fall back to ImageIO for formats Skia cannot decode.
    val buffered = ImageIO.createImageInputStream(ByteArrayInputStream(bytes))?.use { input ->
        val readers = ImageIO.getImageReaders(input)
        if (!readers.hasNext()) {
            throw EditorException("图片格式不受支持或文件已损坏。", skiaResult.exceptionOrNull())
        }
        val reader = readers.next()
        try {
            reader.input = input
            // Only image index 0 is read, and its header size is checked before read(0) allocates
            // the full raster.
            checkImageSize(reader.getWidth(0), reader.getHeight(0))
            reader.read(0)
        } finally {
            // Disposing in finally releases the reader even when the size check throws.
            reader.dispose()
        }
    } ?: throw EditorException("无法读取图片数据。", skiaResult.exceptionOrNull())
    val argb = buffered.getRGB(0, 0, buffered.width, buffered.height, null, 0, buffered.width)
    val rgba = ByteArray(argb.size * 4)
    // Unpacks 0xAARRGGBB into R, G, B, A bytes; for example, 0x80FF4020 becomes FF, 40, 20, 80.
    argb.forEachIndexed { index, pixel ->
        rgba[index * 4] = (pixel shr 16).toByte()
        rgba[index * 4 + 1] = (pixel shr 8).toByte()
        rgba[index * 4 + 2] = pixel.toByte()
        rgba[index * 4 + 3] = (pixel ushr 24).toByte()
    }
    return EditorPreview(buffered.width, buffered.height, rgba)
}

internal fun checkImageSize(width: Int, height: Int) {
    // Multiplying as Long keeps 50000×50000 = 2.5e9 from overflowing Int, so it is rejected; zero
    // or negative sizes fail as well.
    require(width > 0 && height > 0 && width.toLong() * height <= 64_000_000L) {
        "图片尺寸超出当前编辑器的 6400 万像素内存限制。"
    }
}

internal fun EditorPreview.toImageBitmap(): ImageBitmap =
    Bitmap().use { bitmap ->
        check(bitmap.installPixels(rgbaInfo(width, height), rgba, width * 4)) { "无法创建编辑预览。" }
        Image.makeFromBitmap(bitmap).toComposeImageBitmap()
    }

internal fun resizeEditorImage(pixels: EditorPreview, width: Int, height: Int): EditorPreview {
    checkImageSize(width, height)
    // Equal dimensions return the same instance unchanged.
    if (pixels.width == width && pixels.height == height) return pixels
    return Bitmap().use { source ->
        check(source.installPixels(rgbaInfo(pixels.width, pixels.height), pixels.rgba, pixels.width * 4)) {
            "无法读取待缩放的图片。"
        }
        Image.makeFromBitmap(source).use { image ->
            Bitmap().use { target ->
                val info = ImageInfo(width, height, ColorType.RGBA_8888, ColorAlphaType.PREMUL, ColorSpace.sRGB)
                check(target.allocPixels(info)) { "缩放图片内存分配失败。" }
                target.peekPixels()?.use { pixmap ->
                    check(image.scalePixels(pixmap, CubicResampler(0f, 0.5f), false)) { "图片缩放失败。" }
                } ?: throw EditorException("无法读取缩放目标像素。")
                EditorPreview(
                    width,
                    height,
                    target.readPixels(rgbaInfo(width, height), width * 4, 0, 0)
                        ?: throw EditorException("无法读取缩放结果。"),
                )
            }
        }
    }
}

internal fun encodeEditorImage(pixels: EditorPreview, format: EditorImageFormat): ByteArray {
    if (format == EditorImageFormat.Jpeg) {
        val buffered = BufferedImage(pixels.width, pixels.height, BufferedImage.TYPE_INT_RGB)
        // JPEG has no alpha: composite each pixel over white.
        val rgb = IntArray(pixels.width * pixels.height) { index ->
            val offset = index * 4
            // Blending rounds c·a/255 + 255·(255−a)/255; for c=0 and a=128 it gives 32512/255 =
            // 127, a=255 keeps c, and a=0 gives white.
            val alpha = pixels.rgba[offset + 3].toInt() and 0xff
            fun blend(channel: Int): Int =
                ((pixels.rgba[offset + channel].toInt() and 0xff) * alpha + 255 * (255 - alpha) + 127) / 255
            (blend(0) shl 16) or (blend(1) shl 8) or blend(2)
        }
        buffered.setRGB(0, 0, pixels.width, pixels.height, rgb, 0, pixels.width)
        return ByteArrayOutputStream().use { output ->
            check(ImageIO.write(buffered, "jpeg", output)) { "JPEG 编码不可用。" }
            output.toByteArray()
        }
    }
    Bitmap().use { bitmap ->
        check(bitmap.installPixels(rgbaInfo(pixels.width, pixels.height), pixels.rgba, pixels.width * 4)) {
            "图片内存分配失败。"
        }
        Image.makeFromBitmap(bitmap).use { image ->
            return image.encodeToData(EncodedImageFormat.PNG, 40)?.use { it.bytes }
                ?: throw EditorException("PNG 编码失败。")
        }
    }
}

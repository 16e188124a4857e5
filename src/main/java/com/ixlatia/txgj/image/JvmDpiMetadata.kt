/*
 * Rewrites the resolution metadata of JPEG and PNG images held as byte arrays, and copies a file
 * through that rewrite. copyImageWithDpiMetadata reads the whole source into memory, hands it to
 * withImageDpiMetadata, which picks the JPEG or PNG walker by extension, and writes the result
 * out. The JPEG walker scans segments up to the first scan or end-of-image marker, patches or adds
 * the APP0 density and an EXIF segment, and copies every other segment unchanged. The PNG walker
 * rebuilds the chunk list with a fresh pHYs right after IHDR. Malformed input fails through
 * require with IllegalArgumentException, not a partial image.
 */
package com.ixlatia.txgj.image

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.CRC32
import kotlin.io.path.extension
import kotlin.math.roundToInt

internal fun copyImageWithDpiMetadata(
    source: Path,
    output: Path,
    dpi: Int,
): Boolean {
    val format = source.extension.lowercase()
    // Only unsupported extensions return false; malformed images of a supported type throw from
    // the walkers instead.
    if (format !in setOf("jpg", "jpeg", "png")) return false
    val inputBytes = Files.readAllBytes(source)
    val outputBytes = inputBytes.withImageDpiMetadata(source.extension, dpi.toDouble())
    Files.write(output, outputBytes)
    return true
}

internal fun ByteArray.withImageDpiMetadata(
    format: String,
    xDpi: Double,
    yDpi: Double = xDpi,
): ByteArray {
    // This rejects NaN, infinities, zero and negative values for either axis.
    require(xDpi.isFinite() && yDpi.isFinite() && xDpi > 0.0 && yDpi > 0.0) { "DPI 必须大于 0" }
    // A leading dot is stripped, so ".PNG" and "png" match alike; any other format returns this
    // same array untouched.
    return when (format.lowercase().removePrefix(".")) {
        "jpg", "jpeg" -> withJpegDpi(xDpi, yDpi)
        "png" -> withPngDpi(xDpi, yDpi)
        else -> this
    }
}

private fun ByteArray.withJpegDpi(xDpi: Double, yDpi: Double): ByteArray {
    require(size >= 2 && unsigned(0) == 0xFF && unsigned(1) == 0xD8) { "无效的 JPEG 文件" }

    // For example, 299.6 rounds to 300, and the value is clamped to the 16-bit JFIF density field.
    val xDensity = xDpi.roundToInt().coerceIn(1, 65535)
    val yDensity = yDpi.roundToInt().coerceIn(1, 65535)
    // Holds everything after the SOI marker, because a JFIF segment, if one is missing, must go
    // right after SOI, and that is only known once scanning ends.
    val metadata = ByteArrayOutputStream(size)
    var hasJfif = false
    var hasExif = false
    var offset = 2

    while (offset < size) {
        require(unsigned(offset) == 0xFF) { "无效的 JPEG 标记" }
        // Skip 0xFF fill bytes before the marker code
        var markerOffset = offset + 1
        while (markerOffset < size && unsigned(markerOffset) == 0xFF) {
            markerOffset++
        }
        require(markerOffset < size) { "JPEG 数据不完整" }

        val marker = unsigned(markerOffset)
        when {
            // Start of scan or end of image: append the rest unchanged and assemble the result
            marker == 0xDA || marker == 0xD9 -> {
                if (!hasExif) {
                    // A new EXIF segment lands after all existing header segments, just before the
                    // scan or end marker.
                    metadata.write(jpegSegment(0xE1, ExifIdentifier + createExifTiffWithDpi(xDpi, yDpi)))
                }
                // Copies the marker and all remaining bytes, including the entropy-coded data,
                // without parsing them.
                metadata.write(this, offset, size - offset)
                return ByteArrayOutputStream(size + 128).use { result ->
                    result.write(this, 0, 2)
                    if (!hasJfif) result.write(jpegJfifSegment(xDensity, yDensity))
                    metadata.writeTo(result)
                    result.toByteArray()
                }
            }
            // Standalone markers without a length field
            marker == 0x01 || marker in 0xD0..0xD7 -> {
                metadata.write(this, offset, markerOffset + 1 - offset)
                offset = markerOffset + 1
            }
            else -> {
                // The two length bytes must exist after the marker code.
                require(markerOffset + 2 < size) { "JPEG 段长度缺失" }
                val length = readUnsignedShort(markerOffset + 1)
                // The length counts its own two bytes, so with the marker code at 3 and a length
                // of 16, the payload spans bytes 6 to 19 and segmentEnd is 20.
                require(length >= 2 && length <= size - markerOffset - 1) { "JPEG 段数据不完整" }
                val payloadOffset = markerOffset + 3
                val segmentEnd = markerOffset + 1 + length
                val payload = copyOfRange(payloadOffset, segmentEnd)
                val replacement = when {
                    marker == 0xE0 && payload.hasIdentifier(JfifIdentifier) -> {
                        // A length of 16 gives a 14-byte payload, enough for units at index 7 and
                        // both densities at indexes 8 to 11.
                        require(length >= 16) { "JFIF 数据不完整" }
                        hasJfif = true
                        // Density units: dots per inch
                        payload[7] = 1
                        payload.writeUnsignedShort(8, xDensity)
                        payload.writeUnsignedShort(10, yDensity)
                        payload
                    }
                    marker == 0xE1 && payload.hasIdentifier(ExifIdentifier) -> {
                        hasExif = true
                        // Only the bytes after the six-byte identifier go to withExifTiffDpi, and
                        // the identifier is prepended again afterwards.
                        ExifIdentifier + payload.copyOfRange(ExifIdentifier.size, payload.size).withExifTiffDpi(
                            xDpi,
                            yDpi,
                        )
                    }
                    marker == 0xED -> payload.withPhotoshopDpi(xDpi, yDpi)
                    else -> null
                }
                // A null replacement keeps the original segment bytes, including any fill bytes.
                if (replacement == null) {
                    metadata.write(this, offset, segmentEnd - offset)
                } else {
                    // Copies any extra fill bytes but drops the last 0xFF, since jpegSegment
                    // writes its own marker prefix and a recomputed length.
                    metadata.write(this, offset, markerOffset - offset - 1)
                    metadata.write(jpegSegment(marker, replacement))
                }
                offset = segmentEnd
            }
        }
    }
    // Reached only when the data ends without a scan or end-of-image marker.
    throw IllegalArgumentException("JPEG 缺少图像数据")
}

/**
 * Builds an 18-byte APP0 segment: a length of 16, the JfifIdentifier bytes, three fixed bytes
 * whose last sets units to 1, the two big-endian densities and a zero-sized thumbnail.
 */
private fun jpegJfifSegment(xDensity: Int, yDensity: Int): ByteArray = byteArrayOf(
    0xFF.toByte(), 0xE0.toByte(), 0x00, 0x10,
    0x4A, 0x46, 0x49, 0x46, 0x00,
    0x01, 0x02, 0x01,
    (xDensity ushr 8).toByte(), xDensity.toByte(),
    (yDensity ushr 8).toByte(), yDensity.toByte(),
    0x00, 0x00,
)

private fun jpegSegment(marker: Int, payload: ByteArray): ByteArray {
    // The 16-bit length field includes its own two bytes, so the payload can hold at most 0xFFFD
    // bytes.
    require(payload.size <= 0xFFFD) { "JPEG 元数据段过大" }
    return ByteArray(payload.size + 4).also { segment ->
        segment[0] = 0xFF.toByte()
        segment[1] = marker.toByte()
        segment.writeUnsignedShort(2, payload.size + 2)
        payload.copyInto(segment, 4)
    }
}

private fun ByteArray.withPngDpi(xDpi: Double, yDpi: Double): ByteArray {
    require(size >= PngSignature.size && copyOfRange(0, PngSignature.size).contentEquals(PngSignature)) {
        "无效的 PNG 文件"
    }
    // Convert dots per inch to pixels per meter
    val pixelsPerMeterX = (xDpi / 0.0254).roundToInt().coerceAtLeast(1)
    // For example, 300 dpi divided by 0.0254 gives 11811.02, stored as 11811.
    val pixelsPerMeterY = (yDpi / 0.0254).roundToInt().coerceAtLeast(1)
    val physicalChunk = pngPhysicalPixelChunk(pixelsPerMeterX, pixelsPerMeterY)

    return ByteArrayOutputStream(size + physicalChunk.size).use { result ->
        result.write(PngSignature)
        var offset = PngSignature.size
        var hasHeader = false
        while (true) {
            // Each chunk has 12 bytes of overhead: a length, a type and a CRC of four bytes each.
            require(offset <= size - 12) { "PNG 缺少结束标记" }
            val dataLength = readInt(offset)
            // readInt yields a negative value when the high bit is set, and that is rejected here
            // as well.
            require(dataLength >= 0 && dataLength <= size - offset - 12) { "PNG 数据块不完整" }
            val chunkType = String(this, offset + 4, 4, Charsets.US_ASCII)
            val chunkEnd = offset + 12 + dataLength
            // The first chunk must be IHDR, so pHYs is always inserted right after the header.
            require(hasHeader || chunkType == "IHDR") { "PNG 缺少图像头" }
            when (chunkType) {
                "IHDR" -> {
                    require(!hasHeader) { "PNG 图像头重复" }
                    hasHeader = true
                    result.write(this, offset, chunkEnd - offset)
                    result.write(physicalChunk)
                }
                "pHYs" -> {}
                "eXIf" -> result.write(pngChunk("eXIf", copyOfRange(offset + 8, chunkEnd - 4).withExifTiffDpi(xDpi, yDpi)))
                else -> result.write(this, offset, chunkEnd - offset)
            }
            if (chunkType == "IEND") {
                // Bytes after IEND are copied unchanged.
                result.write(this, chunkEnd, size - chunkEnd)
                break
            }
            offset = chunkEnd
        }
        result.toByteArray()
    }
}

private fun pngPhysicalPixelChunk(xPixelsPerMeter: Int, yPixelsPerMeter: Int): ByteArray {
    val data = ByteArray(9)
    data.writeInt(0, xPixelsPerMeter)
    data.writeInt(4, yPixelsPerMeter)
    // Unit specifier: meter
    data[8] = 1
    return pngChunk("pHYs", data)
}

private fun pngChunk(chunkType: String, data: ByteArray): ByteArray {
    val type = chunkType.toByteArray(Charsets.US_ASCII)
    // The CRC covers the type and data but not the length; toInt keeps the low 32 bits of the
    // checksum.
    val checksum = CRC32().run {
        update(type)
        update(data)
        value.toInt()
    }
    return ByteArray(12 + data.size).also { chunk ->
        chunk.writeInt(0, data.size)
        type.copyInto(chunk, 4)
        data.copyInto(chunk, 8)
        chunk.writeInt(8 + data.size, checksum)
    }
}

private fun ByteArray.hasIdentifier(identifier: ByteArray): Boolean =
    size >= identifier.size && identifier.indices.all { this[it] == identifier[it] }

private fun ByteArray.unsigned(index: Int): Int = this[index].toInt() and 0xFF

private fun ByteArray.readUnsignedShort(offset: Int): Int =
    (unsigned(offset) shl 8) or unsigned(offset + 1)

/**
 * Only the low 16 bits of value are stored; higher bits are lost.
 */
private fun ByteArray.writeUnsignedShort(offset: Int, value: Int) {
    this[offset] = (value ushr 8).toByte()
    this[offset + 1] = value.toByte()
}

/**
 * Big-endian order, as both JPEG lengths and PNG fields use.
 */
private fun ByteArray.readInt(offset: Int): Int =
    (unsigned(offset) shl 24) or
        (unsigned(offset + 1) shl 16) or
        (unsigned(offset + 2) shl 8) or
        unsigned(offset + 3)

private fun ByteArray.writeInt(offset: Int, value: Int) {
    this[offset] = (value ushr 24).toByte()
    this[offset + 1] = (value ushr 16).toByte()
    this[offset + 2] = (value ushr 8).toByte()
    this[offset + 3] = value.toByte()
}

private val PngSignature = byteArrayOf(
    0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A,
)
private val JfifIdentifier = byteArrayOf(0x4A, 0x46, 0x49, 0x46, 0x00)
private val ExifIdentifier = "Exif\u0000\u0000".encodeToByteArray()

/*
 * Rewrites the resolution stored in resource 1005 of a Photoshop image resource block that starts
 * with the "Photoshop 3.0" NUL-terminated header, and leaves every other resource as it is. It
 * walks the "8BIM" blocks in order, using bounds-checked big-endian read and write helpers. If the
 * header is missing or no 1005 block appears, the same array comes back. Otherwise the edits go
 * into a copy, so the caller's array is never changed.
 */
package com.ixlatia.txgj.image

import kotlin.math.roundToLong

private val PhotoshopHeader = "Photoshop 3.0\u0000".toByteArray(Charsets.US_ASCII)

/** 更新 Photoshop Resource 1005，保存像素/英寸。 */
internal fun ByteArray.withPhotoshopDpi(xDpi: Double, yDpi: Double): ByteArray {
    if (size < PhotoshopHeader.size || PhotoshopHeader.indices.any { this[it] != PhotoshopHeader[it] }) {
        return this
    }

    var offset = PhotoshopHeader.size.toLong()
    var result: ByteArray? = null
    // Resolution is stored as 16.16 fixed point: 300 dpi becomes 300 × 65536 = 19,660,800. The
    // clamp keeps the value within an unsigned 32-bit field.
    val x = (xDpi.coerceIn(1.0, 65535.0) * 65536.0).roundToLong()
    val y = (yDpi.coerceIn(1.0, 65535.0) * 65536.0).roundToLong()
    while (offset < size) {
        // The 7 bytes are the 4-byte signature, the 2-byte resource id and the name-length byte.
        requirePhotoshopRange(offset, 7)
        // 资源块签名 "8BIM"
        require(photoshopUnsignedInt(offset) == 0x3842494DL) { "无效的 Photoshop 图像资源签名" }
        val resourceId = photoshopUnsignedShort(offset + 4)
        val nameLength = this[(offset + 6).toInt()].toInt() and 0xFF
        // The Pascal-style name, including its length byte, is padded to an even size: length 0
        // gives 2 bytes, length 3 gives (5 & ~1) = 4 bytes.
        val nameFieldLength = (nameLength + 2L) and 1L.inv()
        val dataLengthOffset = offset + 6 + nameFieldLength
        val dataLength = photoshopUnsignedInt(dataLengthOffset)
        val dataOffset = dataLengthOffset + 4
        // Data is also padded to an even length, so a 5-byte payload takes up 6 bytes before the
        // next block.
        val paddedDataLength = dataLength + (dataLength and 1)
        requirePhotoshopRange(dataOffset, paddedDataLength)

        if (resourceId == 1005) {
            require(dataLength >= 16) { "Photoshop 分辨率资源数据不完整" }
            // The copy is made only for the first 1005 block, and any later 1005 blocks write into
            // that same copy.
            val bytes = result ?: copyOf().also { result = it }
            bytes.writePhotoshopUnsignedInt(dataOffset, x)
            // The unit field is set to 1, while the width-unit and height-unit shorts at +6 and
            // +14 are left untouched.
            bytes.writePhotoshopUnsignedShort(dataOffset + 4, 1)
            bytes.writePhotoshopUnsignedInt(dataOffset + 8, y)
            bytes.writePhotoshopUnsignedShort(dataOffset + 12, 1)
        }
        offset = dataOffset + paddedDataLength
    }
    return result ?: this
}

private fun ByteArray.requirePhotoshopRange(offset: Long, length: Long) {
    // Comparing against size - length rather than summing offset + length means the check cannot
    // overflow, and negative offsets and lengths are rejected.
    require(offset >= 0 && length >= 0 && offset <= size - length) {
        "Photoshop 图像资源数据不完整或长度越界"
    }
}

private fun ByteArray.photoshopUnsignedShort(offset: Long): Int {
    requirePhotoshopRange(offset, 2)
    val index = offset.toInt()
    return ((this[index].toInt() and 0xFF) shl 8) or (this[index + 1].toInt() and 0xFF)
}

private fun ByteArray.photoshopUnsignedInt(offset: Long): Long {
    requirePhotoshopRange(offset, 4)
    var value = 0L
    repeat(4) { i -> value = (value shl 8) or (this[offset.toInt() + i].toLong() and 0xFF) }
    return value
}

private fun ByteArray.writePhotoshopUnsignedShort(offset: Long, value: Int) {
    requirePhotoshopRange(offset, 2)
    this[offset.toInt()] = (value ushr 8).toByte()
    this[offset.toInt() + 1] = value.toByte()
}

private fun ByteArray.writePhotoshopUnsignedInt(offset: Long, value: Long) {
    requirePhotoshopRange(offset, 4)
    repeat(4) { i -> this[offset.toInt() + i] = (value ushr ((3 - i) * 8)).toByte() }
}

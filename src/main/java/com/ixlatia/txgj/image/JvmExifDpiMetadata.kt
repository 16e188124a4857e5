/*
 * Sets the XResolution, YResolution and ResolutionUnit tags (282, 283, 296) of a TIFF-structured
 * EXIF block to given DPI values in inches, returning a modified copy. withExifTiffDpi reads the
 * header and IFD0, plus an optional thumbnail IFD1, through readTiffIfd. It then either overwrites
 * the existing IFD0 rationals in place or appends a rebuilt IFD0 and repoints the header to it.
 * Both paths update thumbnail values through updateThumbnailExifTiffDpi before writing the IFD0
 * values, so a rational shared with IFD0 ends up holding the IFD0 value. All access goes through
 * byte-order-aware helpers that throw IllegalArgumentException on out-of-range offsets.
 */
package com.ixlatia.txgj.image

import kotlin.math.min
import kotlin.math.roundToLong

internal fun ByteArray.withExifTiffDpi(xDpi: Double, yDpi: Double): ByteArray {
    // Each DPI must fit an unsigned 32-bit numerator, the largest value writeTiffRational can
    // store with denominator 1; NaN, infinity, zero and negatives are rejected.
    require(listOf(xDpi, yDpi).all { it.isFinite() && it > 0.0 && it <= 4_294_967_295.0 }) { "无效的 EXIF DPI" }
    requireTiffRange(0, 8)
    val littleEndian = when {
        this[0] == 'I'.code.toByte() && this[1] == 'I'.code.toByte() -> true
        this[0] == 'M'.code.toByte() && this[1] == 'M'.code.toByte() -> false
        else -> throw IllegalArgumentException("无效的 EXIF TIFF 字节序")
    }
    // 42 is the TIFF magic number that follows the byte-order mark.
    require(tiffShort(2, littleEndian) == 42) { "不支持的 EXIF TIFF 格式" }
    val ifd0Offset = tiffLong(4, littleEndian)
    // An IFD0 offset of 0 means there is no IFD0, so entries stay empty and the append path builds
    // one from scratch.
    val ifd0 = if (ifd0Offset == 0L) null else readTiffIfd(ifd0Offset, littleEndian, readNextOffset = true)
    val entries = ifd0?.entries.orEmpty()
    val nextIfdOffset = ifd0?.nextOffset ?: 0L
    // The thumbnail IFD is optional; an unreadable or overlapping one is ignored.
    val ifd1 = if (nextIfdOffset == 0L) null else try {
        // IFD1 is dropped when its byte range intersects IFD0's, so writes aimed at one table
        // cannot corrupt the other.
        readTiffIfd(nextIfdOffset, littleEndian, readNextOffset = false).takeIf { ifd1 ->
            ifd0 == null || !(ifd1.offset < ifd0.endOffset && ifd1.endOffset > ifd0.offset)
        }
    } catch (e: IllegalArgumentException) {
        null
    }
    val tiffTables = listOfNotNull(ifd0, ifd1)
    val thumbnailDpiEntries = ifd1?.entries.orEmpty().filter { it.tag in TiffDpiTags }
    val thumbnailRationalOffsets = mutableListOf<Long>()
    val thumbnailExpectedRationals = linkedMapOf<Long, MutableSet<Double>>()
    val thumbnailUnitOffsets = mutableListOf<Int>()
    // Only entries with the expected type and a count of 1 qualify: the unit SHORT sits inline at
    // entry+8, while each RATIONAL is reached through the pointer at entry+8.
    for (entry in thumbnailDpiEntries) {
        val unit = entry.tag == 296
        if (!hasTiffValue(entry, if (unit) 3 else 5, littleEndian)) continue
        if (unit) {
            thumbnailUnitOffsets.add(entry.offset + 8)
        } else {
            val rationalOffset = tiffLong(entry.offset + 8, littleEndian)
            if (hasTiffRange(rationalOffset, 8) && isTiffRationalOutsideTables(rationalOffset, tiffTables)) {
                thumbnailRationalOffsets.add(rationalOffset)
                // When X and Y share one rational and xDpi differs from yDpi, the set holds two
                // values and updateThumbnailExifTiffDpi leaves that rational alone.
                thumbnailExpectedRationals.getOrPut(rationalOffset) { linkedSetOf() }.add(
                    if (entry.tag == 282) xDpi else yDpi,
                )
            }
        }
    }
    // Keeps rationals that do not partially overlap another one; exact duplicates collapse through
    // distinct and stay.
    val updatableThumbnailRationals = thumbnailRationalOffsets.distinct().filter { rationalOffset ->
        thumbnailRationalOffsets.none { other ->
            other != rationalOffset && rationalOffset < other + 8 && rationalOffset + 8 > other
        }
    }
    // singleOrNull also yields null for duplicated tags, which sends the code to the append path.
    val xEntry = entries.singleOrNull { it.tag == 282 }
    val yEntry = entries.singleOrNull { it.tag == 283 }
    val unitEntry = entries.singleOrNull { it.tag == 296 }
    // Rewrite the existing IFD0 resolution values in place when they can be updated safely.
    if (xEntry != null && yEntry != null && unitEntry != null) {
        val hasExpectedXDpiType = hasTiffValue(xEntry, 5, littleEndian)
        val hasExpectedYDpiType = hasTiffValue(yEntry, 5, littleEndian)
        val hasExpectedUnitType = hasTiffValue(unitEntry, 3, littleEndian)
        if (hasExpectedXDpiType && hasExpectedYDpiType && hasExpectedUnitType) {
            val xOffset = tiffLong(xEntry.offset + 8, littleEndian)
            val yOffset = tiffLong(yEntry.offset + 8, littleEndian)
            // Unlike the thumbnail checks, an out-of-range IFD0 rational throws instead of falling
            // back to appending.
            requireTiffRange(xOffset, 8)
            requireTiffRange(yOffset, 8)
            val sharedRational = xOffset == yOffset
            val canWriteRationals =
                isTiffRationalOutsideTables(xOffset, tiffTables) &&
                    isTiffRationalOutsideTables(yOffset, tiffTables) &&
                    tiffRationalsDoNotPartiallyOverlap(updatableThumbnailRationals + listOf(xOffset, yOffset))
            // A shared X/Y rational can hold only one value, so in-place writing is allowed only
            // when both DPIs are equal.
            if (
                canWriteRationals &&
                (!sharedRational || xDpi == yDpi)
            ) {
                val result = copyOf()
                result.updateThumbnailExifTiffDpi(
                    thumbnailRationalOffsets = updatableThumbnailRationals,
                    thumbnailUnitOffsets = thumbnailUnitOffsets,
                    thumbnailExpectedRationals = thumbnailExpectedRationals,
                    littleEndian = littleEndian,
                )
                result.writeTiffRational(xOffset.toInt(), xDpi, littleEndian)
                result.writeTiffRational(yOffset.toInt(), yDpi, littleEndian)
                // ResolutionUnit value 2 means inches.
                result.writeTiffShort(unitEntry.offset + 8, 2, littleEndian)
                return result
            }
        }
    }

    // Otherwise append a new IFD0 with fresh resolution entries followed by their rationals.
    val copiedEntries = entries.filter { it.tag !in TiffDpiTags }
    val entryCount = copiedEntries.size + 3
    require(entryCount <= 0xFFFF) { "EXIF IFD0 字段数量超出限制" }
    // Rounds the end of the data up to an even offset, so a size of 101 gives 102 and 100 stays
    // 100; copyOf zero-fills the gap.
    val ifdOffset = (size.toLong() + 1L) and 1L.inv()
    // Example: 5 copied entries give entryCount 8 and ifdSize 2 + 96 + 4 = 102 bytes.
    val ifdSize = 2L + entryCount * 12L + 4L
    val xOffset = ifdOffset + ifdSize
    val yOffset = xOffset + 8L
    val outputSize = yOffset + 8L
    require(outputSize <= Int.MAX_VALUE.toLong()) { "EXIF 数据过大" }

    // New entries carry offset -1 as a marker, and the list is sorted by ascending tag as TIFF
    // requires.
    val tags = (
        copiedEntries + listOf(
            TiffEntry(282, -1),
            TiffEntry(283, -1),
            TiffEntry(296, -1),
        )
    ).sortedBy { it.tag }
    val result = copyOf(outputSize.toInt())
    result.writeTiffLong(4, ifdOffset, littleEndian)
    result.writeTiffShort(ifdOffset.toInt(), entryCount, littleEndian)
    tags.forEachIndexed { index, entry ->
        val offset = (ifdOffset + 2 + index * 12L).toInt()
        if (entry.offset >= 0) {
            // Copied entries keep their original value pointers, which stay valid because the
            // original bytes are never moved.
            copyInto(result, offset, entry.offset, entry.offset + 12)
            return@forEachIndexed
        }
        result.writeTiffShort(offset, entry.tag, littleEndian)
        result.writeTiffShort(offset + 2, if (entry.tag == 296) 3 else 5, littleEndian)
        result.writeTiffLong(offset + 4, 1, littleEndian)
        when (entry.tag) {
            282 -> result.writeTiffLong(offset + 8, xOffset, littleEndian)
            283 -> result.writeTiffLong(offset + 8, yOffset, littleEndian)
            296 -> result.writeTiffShort(offset + 8, 2, littleEndian)
        }
    }
    // The last 4 bytes of the new IFD sit just before xOffset; they keep the link to the original
    // next IFD.
    result.writeTiffLong(xOffset.toInt() - 4, nextIfdOffset, littleEndian)
    result.updateThumbnailExifTiffDpi(
        thumbnailRationalOffsets = updatableThumbnailRationals,
        thumbnailUnitOffsets = thumbnailUnitOffsets,
        thumbnailExpectedRationals = thumbnailExpectedRationals,
        littleEndian = littleEndian,
    )
    result.writeTiffRational(xOffset.toInt(), xDpi, littleEndian)
    result.writeTiffRational(yOffset.toInt(), yDpi, littleEndian)
    return result
}

/**
 * Builds a bare little-endian header whose IFD0 offset is 0, forcing the append path.
 */
internal fun createExifTiffWithDpi(xDpi: Double, yDpi: Double): ByteArray =
    byteArrayOf('I'.code.toByte(), 'I'.code.toByte(), 42, 0, 0, 0, 0, 0).withExifTiffDpi(xDpi, yDpi)

/**
 * Offsets below 8 would overlap the TIFF header.
 */
private fun isTiffRationalOutsideTables(offset: Long, tiffTables: List<TiffIfd>): Boolean =
    offset >= 8 && tiffTables.none { offset < it.endOffset && offset + 8 > it.offset }

/**
 * After removing duplicates and sorting, each rational must end before the next one starts, so
 * only exact sharing is tolerated.
 */
private fun tiffRationalsDoNotPartiallyOverlap(rationalOffsets: List<Long>): Boolean =
    rationalOffsets
        .distinct()
        .sorted()
        .zipWithNext()
        .all { (first, second) -> first + 8 <= second }

/**
 * With readNextOffset false, the 4-byte next pointer is left out of endOffset and nextOffset is 0.
 */
private fun ByteArray.readTiffIfd(offset: Long, littleEndian: Boolean, readNextOffset: Boolean): TiffIfd {
    require(offset >= 8) { "无效的 EXIF IFD 偏移" }
    requireTiffRange(offset, 2)
    val count = tiffShort(offset.toInt(), littleEndian)
    val tableSize = 2L + count * 12L + if (readNextOffset) 4L else 0L
    requireTiffRange(offset, tableSize)
    val endOffset = offset + tableSize
    val entries = List(count) { index ->
        val entryOffset = (offset + 2 + index * 12L).toInt()
        TiffEntry(tag = tiffShort(entryOffset, littleEndian), offset = entryOffset)
    }
    val nextOffset = if (readNextOffset) tiffLong((endOffset - 4).toInt(), littleEndian) else 0L
    return TiffIfd(offset, endOffset, nextOffset, entries)
}

private fun ByteArray.hasTiffValue(entry: TiffEntry, type: Int, littleEndian: Boolean): Boolean =
    tiffShort(entry.offset + 2, littleEndian) == type && tiffLong(entry.offset + 4, littleEndian) == 1L

private val TiffDpiTags = intArrayOf(282, 283, 296).toList()

private fun ByteArray.requireTiffRange(offset: Long, length: Long) {
    require(hasTiffRange(offset, length)) { "EXIF TIFF 数据不完整或偏移越界" }
}

private fun ByteArray.hasTiffRange(offset: Long, length: Long): Boolean =
    offset >= 0 && length >= 0 && offset <= size - length

private fun ByteArray.tiffShort(offset: Int, littleEndian: Boolean): Int {
    requireTiffRange(offset.toLong(), 2)
    val first = this[offset].toInt() and 0xff
    val second = this[offset + 1].toInt() and 0xff
    return if (littleEndian) first or (second shl 8) else (first shl 8) or second
}

private fun ByteArray.tiffLong(offset: Int, littleEndian: Boolean): Long {
    requireTiffRange(offset.toLong(), 4)
    var result = 0L
    repeat(4) { index ->
        val shift = if (littleEndian) index * 8 else (3 - index) * 8
        result = result or ((this[offset + index].toLong() and 0xff) shl shift)
    }
    return result
}

private fun ByteArray.writeTiffShort(offset: Int, value: Int, littleEndian: Boolean) {
    requireTiffRange(offset.toLong(), 2)
    repeat(2) { index ->
        val shift = if (littleEndian) index * 8 else (1 - index) * 8
        // Only the low 16 bits of value are stored.
        this[offset + index] = (value ushr shift).toByte()
    }
}

private fun ByteArray.writeTiffLong(offset: Int, value: Long, littleEndian: Boolean) {
    requireTiffRange(offset.toLong(), 4)
    repeat(4) { index ->
        val shift = if (littleEndian) index * 8 else (3 - index) * 8
        this[offset + index] = (value ushr shift).toByte()
    }
}

private fun ByteArray.writeTiffRational(offset: Int, value: Double, littleEndian: Boolean) {
    // Whole numbers get denominator 1. Otherwise the denominator is the largest one up to
    // 1,000,000 that keeps the numerator within 32 bits. Example: 72.5 gives 1,000,000 and
    // 72,500,000; 5,000,000.5 gives 858.
    val denominator = if (value == value.toLong().toDouble()) {
        1L
    } else {
        min(1_000_000L, (4_294_967_295.0 / value).toLong()).coerceAtLeast(1L)
    }
    // Clamping guards against rounding pushing the numerator past 0xFFFFFFFF.
    val numerator = (value * denominator).roundToLong().coerceAtMost(0xFFFF_FFFFL)
    writeTiffLong(offset, numerator, littleEndian)
    writeTiffLong(offset + 4, denominator, littleEndian)
}

private fun ByteArray.updateThumbnailExifTiffDpi(
    thumbnailRationalOffsets: List<Long>,
    thumbnailUnitOffsets: List<Int>,
    thumbnailExpectedRationals: Map<Long, Set<Double>>,
    littleEndian: Boolean,
) {
    // Offsets with no single expected value are skipped, so a conflicting shared rational keeps
    // its old value.
    thumbnailRationalOffsets.forEach { offset ->
        val expectedDpis = thumbnailExpectedRationals[offset]
        expectedDpis?.singleOrNull()?.let { expectedDpi ->
            writeTiffRational(offset.toInt(), expectedDpi, littleEndian)
        }
    }
    // Unit values are inline in their entries and are always set to inches.
    thumbnailUnitOffsets.forEach { offset ->
        writeTiffShort(offset, 2, littleEndian)
    }
}

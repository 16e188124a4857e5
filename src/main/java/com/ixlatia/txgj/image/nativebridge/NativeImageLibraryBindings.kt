/*
 * Maps the bridge's Kotlin enums and booleans to the integer codes the native image library
 * expects, and converts native structure and byte buffers back into Kotlin values. The batch path
 * uses the typed structure-array helper, and error buffers are read back with the NUL-terminated
 * decoder.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Structure

const val NativeStringEncoding = "UTF-8"
internal const val ErrorMessageCapacity = 512
const val ErrorNone = 0

/**
 * JNA's toArray places the structures in one contiguous native block that starts at the receiver,
 * so the unchecked cast keeps that layout under the receiver's type.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T : Structure> T.toTypedStructureArray(size: Int): Array<T> =
    toArray(size) as Array<T>

/**
 * These integers must match the native library's own codes. A changed or reordered entry sends a
 * different operation across the boundary.
 */
internal val NativeImageOperationType.nativeValue: Int
    get() = when (this) {
        NativeImageOperationType.Crop -> 1
        NativeImageOperationType.Resize -> 2
        NativeImageOperationType.Convert -> 3
        NativeImageOperationType.CropResize -> 4
        NativeImageOperationType.RenderCrop -> 5
    }

internal val NativeImageFormat.nativeValue: Int
    get() = when (this) {
        NativeImageFormat.Auto -> 0
        NativeImageFormat.Jpeg -> 1
        NativeImageFormat.Png -> 2
        NativeImageFormat.Webp -> 3
        NativeImageFormat.Tiff -> 4
    }

internal val NativeImageCropShape.nativeValue: Int
    get() = when (this) {
        NativeImageCropShape.Rect -> 0
        NativeImageCropShape.Oval -> 1
        NativeImageCropShape.RoundRect -> 2
        NativeImageCropShape.Star -> 3
        NativeImageCropShape.Hexagon -> 4
        NativeImageCropShape.Triangle -> 5
    }

/**
 * Native flags are C-style ints: true becomes 1 and false becomes 0.
 */
internal fun Boolean.toNativeFlag(): Int = if (this) 1 else 0

// Decodes a C-style buffer up to the first NUL byte (or the whole buffer if none).
internal fun ByteArray.nullTerminatedString(): String {
    // For bytes "ab", NUL, "c" the end is 2, giving "ab". A leading NUL gives end 0 and an empty
    // string. The decoded text is also trimmed.
    val end = indexOf(0).takeIf { it >= 0 } ?: size
    return if (end <= 0) "" else String(this, 0, end, Charsets.UTF_8).trim()
}

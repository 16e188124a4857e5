/*
 * JNA structure laid out as one native image operation; the FieldOrder list must match the native
 * field order exactly. readFrom fills it from a NativeImageOperation by converting enums to their
 * native values, booleans to integer flags and paths to absolute strings, and by copying the
 * nested rectangle and transform. array builds a block of these for the batch entry point, which
 * receives only the first element and a count. The three background channels start at 255 unless
 * readFrom sets them.
 */
package com.ixlatia.txgj.image.nativebridge

import com.sun.jna.Structure

@Structure.FieldOrder(
    "source_path",
    "output_path",
    "type",
    "output_format",
    "crop_rect",
    "target_width",
    "target_height",
    "target_dpi",
    "quality",
    "auto_rotate",
    "preserve_alpha",
    "strip_metadata",
    "render_width",
    "render_height",
    "render_transform",
    "crop_shape",
    "crop_shape_param",
    "clip_result_to_shape",
    "background_red",
    "background_green",
    "background_blue",
)
internal class TxgjImageOperation : Structure() {
    companion object {
        /**
         * The batch call gets the first element plus a count, so the elements are expected to sit
         * one after another.
         */
        fun array(size: Int): Array<TxgjImageOperation> {
            return TxgjImageOperation().toTypedStructureArray(size)
        }
    }

    @JvmField
    var source_path: String? = null

    @JvmField
    var output_path: String? = null

    /**
     * Holds the operation type's nativeValue; output_format likewise holds the format's
     * nativeValue.
     */
    @JvmField
    var type: Int = 0

    @JvmField
    var output_format: Int = 0

    @JvmField
    var crop_rect: TxgjImageRect = TxgjImageRect()

    @JvmField
    var target_width: Int = 0

    @JvmField
    var target_height: Int = 0

    @JvmField
    var target_dpi: Int = 0

    @JvmField
    var quality: Double = 0.0

    /**
     * This flag and the other boolean flags are integers produced by toNativeFlag, not Kotlin
     * booleans.
     */
    @JvmField
    var auto_rotate: Int = 0

    @JvmField
    var preserve_alpha: Int = 0

    @JvmField
    var strip_metadata: Int = 0

    @JvmField
    var render_width: Int = 0

    @JvmField
    var render_height: Int = 0

    @JvmField
    var render_transform: TxgjImageAffineTransform = TxgjImageAffineTransform()

    @JvmField
    var crop_shape: Int = 0

    @JvmField
    var crop_shape_param: Int = 0

    @JvmField
    var clip_result_to_shape: Int = 0

    /**
     * Each background channel defaults to 255 until readFrom copies the operation's color.
     */
    @JvmField
    var background_red: Int = 255

    @JvmField
    var background_green: Int = 255

    @JvmField
    var background_blue: Int = 255

    // String fields (the file paths) are passed to native code as UTF-8.
    override fun getStringEncoding(): String = NativeStringEncoding

    fun readFrom(operation: NativeImageOperation) {
        // Made absolute so that relative paths do not depend on the native side's working
        // directory.
        source_path = operation.sourceFile.toAbsolutePath().toString()
        output_path = operation.outputFile.toAbsolutePath().toString()
        type = operation.type.nativeValue
        output_format = operation.outputFormat.nativeValue
        crop_rect.readFrom(operation.cropRect)
        target_width = operation.targetWidth
        target_height = operation.targetHeight
        target_dpi = operation.targetDpi
        quality = operation.quality
        auto_rotate = operation.autoRotate.toNativeFlag()
        preserve_alpha = operation.preserveAlpha.toNativeFlag()
        strip_metadata = operation.stripMetadata.toNativeFlag()
        render_width = operation.renderWidth
        render_height = operation.renderHeight
        render_transform.readFrom(operation.renderTransform)
        // Copies the nested transform's newly set fields into its memory right after filling them.
        render_transform.write()
        crop_shape = operation.cropShape.nativeValue
        crop_shape_param = operation.cropShapeParam
        clip_result_to_shape = operation.clipResultToShape.toNativeFlag()
        background_red = operation.backgroundColor.red
        background_green = operation.backgroundColor.green
        background_blue = operation.backgroundColor.blue
    }
}

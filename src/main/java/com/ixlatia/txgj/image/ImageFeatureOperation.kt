/*
 * Maps string feature ids, including legacy aliases, to image operations. The lookup table is
 * built once in the companion and checked for duplicate ids at class load.
 */
package com.ixlatia.txgj.image

enum class ImageFeatureOperation(
    val featureId: String,
    vararg legacyFeatureIds: String,
) {
    ChangeFilename("change_filename"),
    ExifInfo("exif_info"),
    ChangeSize("change_size", "change_size2"),
    ModifyResolution("modify_resolution"),
    ModifyPixel("modify_pixel"),
    ChangeDpi("change_dpi"),
    FormatConvert("format_convert"),
    Compression("compression"),
    PhotoSheet("photo_sheet"),
    ImageCrop("image_crop"),
    CircleImage("circle_image"),
    ImageFilter("image_filter"),
    TextExtract("text_extract"),
    ImageWatermark("image_watermark"),
    ImageCollage("image_collage"),
    GifMaker("gif_maker"),
    ImagePrint("image_print"),
    ImageToPdf("image_to_pdf"),
    PdfToImage("pdf_to_image"),
    ;

    /**
     * Each entry accepts its main id plus any legacy ids. For example, ChangeSize accepts
     * change_size and change_size2.
     */
    private val acceptedFeatureIds = setOf(featureId, *legacyFeatureIds)

    companion object {
        private val byFeatureId = entries
            .flatMap { operation ->
                operation.acceptedFeatureIds.map { featureId -> featureId to operation }
            }
            .toMap()

        init {
            // toMap keeps only the last pairing of a repeated id, so a map smaller than the alias
            // total means an id is shared, and initialization fails.
            require(byFeatureId.size == entries.sumOf { it.acceptedFeatureIds.size }) {
                "ImageFeatureOperation featureId must be unique"
            }
        }

        // Unknown ids return null.
        fun fromFeatureId(featureId: String): ImageFeatureOperation? = byFeatureId[featureId]
    }
}

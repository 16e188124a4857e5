/*
 * Gathers the preset image feature definitions of the local image workbench into one fixed,
 * ordered list.
 */
package com.ixlatia.txgj.pc.feature.image.modules.preset

internal object LocalImageWorkbenchDefinitions {
    /**
     * Built once, when the object is first accessed. The order written here is the order of
     * iteration, so moving an entry changes the order callers see.
     */
    val all: List<PresetImageFeatureDefinition> = listOf(
        ChangeSizeImageFeatureDefinition,
        ModifyResolutionImageFeatureDefinition,
        ModifyPixelImageFeatureDefinition,
        ChangeDpiImageFeatureDefinition,
        ChangeFilenameImageFeatureDefinition,
        FormatConvertImageFeatureDefinition,
        CompressionImageFeatureDefinition,
        PhotoSheetImageFeatureDefinition,
        ImagePrintFeatureDefinition,
        CircleImageFeatureDefinition,
        ImageCollageFeatureDefinition,
        ImageFilterFeatureDefinition,
        ImageColorPickerFeatureDefinition,
        TextExtractFeatureDefinition,
        ImageWatermarkFeatureDefinition,
        GifMakerFeatureDefinition,
        ImageToPdfFeatureDefinition,
        PdfToImageFeatureDefinition,
        ExifInfoFeatureDefinition,
    )
}

/*
 * Enumerates the twelve result kinds the image workbench distinguishes, spanning editing,
 * conversion and extraction.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchResultKind {
    Default,
    Print,
    Crop,
    Circle,
    Collage,
    Filter,
    TextExtract,
    Watermark,
    Gif,
    ImageToPdf,
    PdfToImage,
    TextToImage
}

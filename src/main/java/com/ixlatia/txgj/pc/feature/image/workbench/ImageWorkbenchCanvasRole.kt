/*
 * Lists six canvas roles: Default plus five named alternatives.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchCanvasRole {
    Default,
    PhotoSheet,
    Collage,
    Print,
    ImageToPdf,
    Gif,
}

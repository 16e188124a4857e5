/*
 * Enumerates the eight cloud AI task kinds the image workbench distinguishes.
 */
package com.ixlatia.txgj.pc.feature.image.workbench

enum class ImageWorkbenchCloudAiTaskKind {
    TextToImage,
    ImageEdit,
    SingleImage,
    QualityRestore,
    SemanticMatting,
    OneClickMatting,
    ChangeBackgroundColor,
    DualImage,
}

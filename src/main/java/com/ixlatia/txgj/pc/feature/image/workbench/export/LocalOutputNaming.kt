package com.ixlatia.txgj.pc.feature.image.workbench.export

/**
 * Output-name policy the local processor uses when writing each file.
 */
enum class LocalOutputNaming {
    /**
     * The registry table never assigns RequestRule explicitly.
     */
    RequestRule,
    ProcessedFileName,
    CircleImage,
    ImageFilter,
    TextExtract,
    ImageWatermark,
}

/*
 * Describes a result image's pixel size and file size as display text.
 */
package com.ixlatia.txgj.pc.feature.image.workbench.components

import com.ixlatia.txgj.pc.ui.components.formatReadableFileSize

internal data class ImageWorkbenchResultImageInfo(
    val width: Int,
    val height: Int,
    val fileSizeBytes: Long
) {
    val sizeText: String
        get() = "$width×$height px"

    /**
     * Zero or negative sizes show as "--".
     */
    val fileSizeText: String
        get() = fileSizeBytes.takeIf { it > 0L }?.formatReadableFileSize() ?: "--"
}
